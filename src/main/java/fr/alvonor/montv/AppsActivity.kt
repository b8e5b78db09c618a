/*
 * Shows the launchable apps in a grid, under a header with a title, a toggle for hidden apps and a
 * store button. onResume and every change call refresh. refresh rescans the package manager
 * through installed, rewrites the title and toggle texts and installs a fresh AppAdapter. The
 * showHidden flag, flipped by the toggle, decides whether packages in Store's hidden set are
 * listed. A long press opens a four-entry menu whose last entry adds or removes the package from
 * that set and then refreshes.
 */
package fr.alvonor.montv

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

// Écran des applis installées : lancer, infos, désinstaller, masquer ou réafficher. La liste est
// rescannée à chaque affichage.
class AppsActivity : LbcActivity() {

    /**
     * When true, hidden apps are listed with the others, and the title and toggle switch to their
     * alternate texts.
     */
    private var showHidden = false
    /**
     * Assigned in onCreate, which runs before the first onResume and so before any refresh.
     */
    private lateinit var grid: RecyclerView
    private lateinit var head: TextView
    private lateinit var hiddenBtn: TextView

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(0xFF141414.toInt()) }
        root.addView(Nav.bar(this, "APPS"))
        val top = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            clipToPadding = false; clipChildren = false
            setPadding(Ui.dp(this@AppsActivity, 40), Ui.dp(this@AppsActivity, 12), Ui.dp(this@AppsActivity, 40), Ui.dp(this@AppsActivity, 6))
        }
        head = TextView(this).apply { textSize = 24f; setTextColor(Color.WHITE); typeface = Typeface.DEFAULT_BOLD; text = s(this@AppsActivity, R.string.apps_titre) }
        top.addView(head, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        // Initial label with the stored hidden count; refresh rewrites it.
        hiddenBtn = Ui.button(this, s(this, R.string.apps_btn_masquees_n, Store.hiddenApps(this).size), false)
        hiddenBtn.setOnClickListener { showHidden = !showHidden; refresh() }
        top.addView(hiddenBtn, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { rightMargin = Ui.dp(this@AppsActivity, 10) })
        // Bouton « Installer des applis ».
        top.addView(Ui.button(this, "➕  ${s(this@AppsActivity, R.string.apps_btn_installer)}", true).apply {
            setOnClickListener { Actions.launchStore(this@AppsActivity) }
        })
        root.addView(top)

        grid = RecyclerView(this).apply {
            layoutManager = GridLayoutManager(this@AppsActivity, Device.colonnes(this@AppsActivity, 200))
            clipToPadding = false
            // Left padding is 35 dp on TV and 6 dp elsewhere.
            setPadding(Ui.dp(this@AppsActivity, if (Device.isTv(this@AppsActivity)) 35 else 6), Ui.dp(this@AppsActivity, 8), Ui.dp(this@AppsActivity, 20), Ui.dp(this@AppsActivity, 30))
            overScrollMode = View.OVER_SCROLL_NEVER
        }
        // Zero height with weight 1 gives the grid all the height left below the header.
        root.addView(grid, LinearLayout.LayoutParams(-1, 0, 1f))
        setContentView(root)
    }

    /**
     * onCreate never fills the grid, so this call also provides the first list.
     */
    override fun onResume() { super.onResume(); refresh() } // rescan au retour (nouvelles applis, désinstallées…)

    // Applis lançables (LEANBACK_LAUNCHER d'abord), sans celles masquées sauf si showHidden.
    private fun installed(): List<Item> {
        val pm = packageManager
        val hidden = Store.hiddenApps(this)
        // Lists the activities answering ACTION_MAIN in the given category.
        fun q(cat: String) = pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(cat), 0)
        // Leanback results come first, so when a package appears in both queries distinctBy keeps
        // the label of its leanback activity. The final order is still alphabetical by lowercased
        // label, and this app's own package is excluded.
        return (q(Intent.CATEGORY_LEANBACK_LAUNCHER) + q(Intent.CATEGORY_LAUNCHER)) // LEANBACK d'abord
            .map { it.activityInfo.packageName to it.loadLabel(pm).toString() }
            .filter { it.first != packageName && (showHidden || it.first !in hidden) }
            .distinctBy { it.first }
            .sortedBy { it.second.lowercase() }
            // Item minimal : bannière ou icône résolues au bind.
            .map { Item("app:${it.first}", it.second, null, Kind.APP, pkg = it.first) }
    }

    private fun refresh() {
        val apps = installed()
        // Counts the stored hidden set itself, not the hidden apps that were found installed.
        val nHidden = Store.hiddenApps(this).size
        head.text = if (showHidden) s(this@AppsActivity, R.string.apps_titre_n_masquees, apps.size)
        else s(this@AppsActivity, R.string.apps_titre_n, apps.size)
        hiddenBtn.text = if (showHidden) s(this@AppsActivity, R.string.apps_btn_cacher_masquees)
        else s(this@AppsActivity, R.string.apps_btn_masquees_n, nHidden)
        // A new adapter on every refresh; a click launches only when the item has a package.
        grid.adapter = AppAdapter(apps, { it.pkg?.let { p -> Actions.launchApp(this, p) } }, { menu(it) })
    }

    private fun menu(it: Item) {
        // Items without a package open no menu.
        val p = it.pkg ?: return
        // Read once when the menu opens; it picks both the label and the action of the fourth
        // entry.
        val hidden = p in Store.hiddenApps(this)
        val opts = arrayOf(
            s(this@AppsActivity, R.string.apps_menu_ouvrir), s(this@AppsActivity, R.string.apps_menu_infos),
            s(this@AppsActivity, R.string.apps_menu_desinstaller),
            if (hidden) s(this@AppsActivity, R.string.apps_menu_reafficher) else s(this@AppsActivity, R.string.apps_menu_masquer)
        )
        // w is the index into opts, so the cases follow the order of the array.
        AlertMolette(this, android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle(it.title).setItems(opts) { _, w ->
            when (w) {
                0 -> Actions.launchApp(this, p)
                // If no activity can show the app details, a toast replaces it.
                1 -> try { startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$p"))) }
                catch (e: Exception) { Actions.toast(this, s(this@AppsActivity, R.string.apps_msg_indisponible)) }
                // Désinstaller ; en cas d'échec, message « appli système ».
                2 -> try { startActivity(Intent(Intent.ACTION_DELETE, Uri.parse("package:$p"))) }
                catch (e: Exception) { Actions.toast(this, s(this@AppsActivity, R.string.apps_msg_systeme)) }
                // Re-reads the stored set, then adds or removes p. Example: with showHidden false,
                // hiding an app adds p, and refresh drops it from the grid while the toggle's
                // count grows by one.
                3 -> { Store.setHiddenApps(this, if (hidden) Store.hiddenApps(this) - p else Store.hiddenApps(this) + p); refresh() }
            }
        }.show()
    }
}
