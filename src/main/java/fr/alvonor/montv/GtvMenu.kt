package fr.alvonor.montv

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowInsets
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.WeakHashMap

/**
 * Petit système de menu réutilisable : panneau plein écran (titre, description,
 * liste de lignes), mis en page en deux colonnes sur Google TV et en une colonne
 * ailleurs.
 *
 * On ne garde l'écran parent que dans un [WeakReference] pour ne pas retenir une
 * `Activity` détruite.
 */
object GtvMenu {

    /**
     * Literals with alpha FF exceed Int.MAX_VALUE, so Kotlin types them as Long; toInt keeps the
     * same 32 ARGB bits as a color int.
     */
    private const val BG = 0xFF1B1C1E.toInt()
    private const val ROW_FOCUS = 0xFFE8EAED.toInt()
    private const val ROW = 0xFF2E3033.toInt()
    private const val DARK = 0xFF1B1C1E.toInt()
    private const val TEXT = 0xFFE8EAED.toInt()
    private const val MUTED = 0xFF9AA0A6.toInt()

    /** contexte applicatif (enveloppé pour la langue) du dernier menu affiché,
     *  utilisé par [etat]. */
    @Volatile internal var dernier: Context? = null

    /** panneau noté par [noterPanneau] : compte comme menu affiché tant qu'il est visible. */
    private var panneau: Dialog? = null

    private var parentRetour: (() -> Unit)? = null
    private var parentEcran: WeakReference<Activity>? = null
    private var parentQuand = 0L

    /** les menus ouverts (fermés par `fermerTout`). */
    private val ouverts = Collections.newSetFromMap(WeakHashMap<Dialog, Boolean>())

    /** ferme tout menu ouvert. */
    fun fermerTout() {
        // A copy is iterated so the weak set can change during dismiss without breaking the loop.
        for (d in ouverts.toList()) {
            try {
                // A failing dismiss is ignored so that the remaining dialogs still get closed.
                if (d.isShowing) d.dismiss()
            } catch (_: Exception) {}
        }
        // The set is emptied even if some dismiss calls failed.
        ouverts.clear()
    }

    /** note la remontée `racine` d'un menu ouvert depuis `a`, avec l'écran et
     *  l'instant. Sans `racine`, rien n'est noté. */
    internal fun noterParent(a: Activity, racine: (() -> Unit)?) {
        // A null racine keeps any previously noted remontée unchanged.
        if (racine == null) return
        parentRetour = racine
        parentEcran = WeakReference(a)
        parentQuand = System.currentTimeMillis()
    }

    /** oublie la remontée notée. */
    internal fun effacerParent() {
        parentRetour = null
        parentEcran = null
    }

    /** la remontée qui vaut pour `a`, si elle a été notée sur ce même écran et
     *  reste valide (cf. [ReglesReglages.parentValide]). */
    internal fun parentPour(a: Activity, maintenant: Long = System.currentTimeMillis()): (() -> Unit)? {
        val p = parentRetour ?: return null
        // The screen is compared by identity; a collected screen gives false, and the age is in
        // milliseconds.
        if (!ReglesReglages.parentValide(parentEcran?.get() === a, maintenant - parentQuand)) return null
        return p
    }

    /** la remontée pour rouvrir les réglages depuis `a` : même écran exigé et
     *  délai jugé par [ReglesReglages.reouvertureValide]. */
    internal fun reouvertureReglagesPour(a: Activity, maintenant: Long = System.currentTimeMillis()): (() -> Unit)? {
        val p = parentRetour ?: return null
        val e = parentEcran?.get()
        if (e !== a || !ReglesReglages.reouvertureValide(maintenant - parentQuand)) return null
        return p
    }

    /** vrai si un menu ouvert ou le panneau noté est encore affiché. */
    internal fun menuAffiche(): Boolean =
        ouverts.any { it.isShowing } || panneau?.isShowing == true

    /** note le panneau pris en compte par [menuAffiche]. */
    internal fun noterPanneau(d: Dialog) {
        panneau = d
    }

    fun show(
        a: Activity,
        title: String,
        description: String?,
        entries: List<GtvEntry>,
        onBack: (() -> Unit)? = null,
        racine: (() -> Unit)? = null,
    ): Dialog {
        val tv = Device.isTv(a)
        // Passing racine forgets any earlier remontée before parentPour runs, so a root menu
        // without onBack gets no cancel action.
        if (racine != null) effacerParent()
        // An explicit onBack always takes priority over the noted remontée.
        val retour = onBack ?: parentPour(a)
        // Stored so that etat(on) can later be resolved without a context.
        dernier = LangueApp.envelopper(a.applicationContext)

        val d = dialogueMolette(a, android.R.style.Theme_Material_NoActionBar_Fullscreen)
        // The title feature must be requested before setContentView, which happens further down.
        d.requestWindowFeature(Window.FEATURE_NO_TITLE)
        d.window?.setBackgroundDrawable(ColorDrawable(BG))
        d.window?.let { w ->
            // reprend l'affichage immersif et la gestion de l'encoche de l'écran appelant
            w.decorView.systemUiVisibility = a.window.decorView.systemUiVisibility
            if (Build.VERSION.SDK_INT >= 28) {
                val attrs = w.attributes
                // layoutInDisplayCutoutMode only exists from API 28.
                attrs.layoutInDisplayCutoutMode = a.window.attributes.layoutInDisplayCutoutMode
                w.attributes = attrs
            }
        }

        val entete = LinearLayout(a)
        entete.orientation = LinearLayout.VERTICAL
        entete.gravity = if (tv) Gravity.CENTER_VERTICAL else Gravity.START
        val titre = TextView(a)
        titre.text = title
        titre.textSize = if (tv) 34f else 26f
        titre.setTextColor(TEXT)
        titre.typeface = Typeface.create("sans-serif-light", Typeface.NORMAL)
        entete.addView(titre)
        if (!description.isNullOrEmpty()) {
            val desc = TextView(a)
            desc.text = description
            desc.textSize = 16f
            desc.setTextColor(MUTED)
            desc.setPadding(0, Ui.dp(a, 10), 0, 0)
            entete.addView(desc)
        }

        val liste = LinearLayout(a)
        liste.orientation = LinearLayout.VERTICAL
        // The rows may draw past their bounds and into the padding without being cut.
        liste.clipChildren = false
        liste.clipToPadding = false
        // On TV the 56 dp bottom padding equals the margin that margeSecurite asks below the
        // focused row.
        liste.setPadding(Ui.dp(a, 8), Ui.dp(a, 12), Ui.dp(a, 8), Ui.dp(a, if (tv) 56 else 24))
        val style = GtvRows.Style(
            tv, ROW, ROW_FOCUS, TEXT, MUTED, 0xFF3C4043.toInt(), DARK,
            if (tv) 18f else 17f, 14f,
            if (tv) 64 else 60, if (tv) 14 else 16, if (tv) 24 else 16,
            if (tv) 14 else 12, if (tv) 0 else 2, 8,
        )
        // Maps each entry index to its view; entries with no view get no key, so keys stay aligned
        // with entries.
        val vues = HashMap<Int, View>()
        var premiere: View? = null
        entries.forEachIndexed { i, e ->
            val v = GtvRows.add(a, d, liste, e, style, title, i, racine)
            if (v != null) vues[i] = v
            // première ligne focalisable hors lignes de type 3
            if (premiere == null && v != null && e.kind != 3) premiere = v
        }
        // Back triggers cancel, which runs retour; with no retour, cancel just closes the dialog.
        if (retour != null) d.setOnCancelListener { retour() }

        val defile = ScrollView(a)
        defile.isVerticalScrollBarEnabled = false
        defile.clipChildren = false
        defile.clipToPadding = false
        defile.addView(liste, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        val fond = LinearLayout(a)
        fond.orientation = if (tv) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
        fond.setBackgroundColor(BG)
        if (tv) {
            fond.setPadding(Ui.dp(a, 64), Ui.dp(a, 32), Ui.dp(a, 64), 0)
            // Weights 4:6 give the header 40% and the list 60% of the width left after the 48 dp
            // margin.
            fond.addView(entete, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 4f).apply {
                rightMargin = Ui.dp(a, 48)
            })
            fond.addView(defile, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 6f))
        } else {
            fond.setPadding(Ui.dp(a, 20), Ui.dp(a, 28), Ui.dp(a, 20), 0)
            fond.addView(entete, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = Ui.dp(a, 12)
            })
            // A height of 0 with weight 1 lets the scroll view fill whatever height the header
            // leaves.
            fond.addView(defile, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        }
        d.setContentView(fond)
        if (!tv && Build.VERSION.SDK_INT >= 35) {
            // bord à bord imposé : on ajoute les barres système et le clavier aux marges
            fond.setOnApplyWindowInsetsListener { v, ins ->
                val marges = ins.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.ime())
                // The base values repeat those of the non-TV padding above; the bottom gets only
                // the inset.
                v.setPadding(
                    Ui.dp(a, 20) + marges.left, Ui.dp(a, 28) + marges.top,
                    Ui.dp(a, 20) + marges.right, marges.bottom,
                )
                // The insets are returned unconsumed.
                ins
            }
        }
        // On a finishing or destroyed screen the dialog is built, focused and tracked but never
        // shown.
        if (!a.isFinishing && !a.isDestroyed) d.show()

        // Entries of other kinds become empty strings so that positions still match entry indexes;
        // -1 is passed as the last value.
        val depart = ReglesReglages.rangDepart(
            MemoLigne.lire(title),
            ReglesReglages.rangCoche(entries.map { if (it.kind == 0) it.title else "" }),
            -1,
        )
        // The start row is used only if it has a view that can take focus; otherwise the first
        // eligible row is used.
        val focus = vues[depart]?.takeIf { it.isFocusable } ?: premiere
        if (focus != null) {
            focus.requestFocus()
            margeSecurite(a, focus)
        }
        // The set holds dialogs weakly, so a dialog nobody else references drops out on its own.
        ouverts.add(d)
        return d
    }

    /** sur TV, garde une marge visible au-dessus et au-dessous de la vue focalisée. */
    internal fun margeSecurite(a: Activity, v: View) {
        if (!Device.isTv(a)) return
        // Posted so it runs after layout; a height of 0 means the view is not laid out yet, so
        // nothing happens.
        v.post {
            try {
                if (v.isShown && v.height > 0) {
                    // In the view's own coordinates: from 24 dp above its top to 56 dp below its
                    // bottom, scrolled immediately.
                    v.requestRectangleOnScreen(Rect(0, -Ui.dp(a, 24), v.width, v.height + Ui.dp(a, 56)), true)
                }
            } catch (_: Throwable) {}
        }
    }

    fun etat(c: Context, on: Boolean): String =
        s(c, if (on) R.string.menu_etat_actif else R.string.menu_etat_inactif)

    /**
     * Before any menu has been shown, the fixed texts are used.
     */
    fun etat(on: Boolean): String =
        dernier?.let { etat(it, on) } ?: if (on) "On" else "Off"

}
