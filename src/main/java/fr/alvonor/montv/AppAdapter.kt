/*
 * Builds every app tile of a RecyclerView grid in code and binds one Item to each tile.
 * onCreateViewHolder assembles a rounded FrameLayout that stacks a full-size banner, a 56 dp icon
 * near the top and a one-line name at the bottom. onBindViewHolder shows either the banner alone
 * or the icon with the name, depending on whether the package manager yields a banner for the
 * item's package. Clicks and long presses go to the two constructor callbacks. A decoration lives
 * on the RecyclerView only between attach and detach.
 */
package fr.alvonor.montv

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

// Grille de tuiles des applis : chaque appli affiche sa bannière ; à défaut, l'icône centrée avec son nom
// en bas. Cliquer lance l'appli, appui long ouvre le menu.
internal class AppAdapter(
    private val items: List<Item>,
    private val onClick: (Item) -> Unit,
    private val onLong: (Item) -> Unit,
) : RecyclerView.Adapter<AppAdapter.VH>() {

    /**
     * Keeps the three child views so binding never searches the view tree.
     */
    internal class VH(val root: FrameLayout, val banner: ImageView, val icon: ImageView, val name: TextView) :
        RecyclerView.ViewHolder(root)

    /**
     * Decoration added to the RecyclerView this adapter is attached to; null while detached.
     */
    private var lueur: Ui.LueurCartes? = null

    override fun onAttachedToRecyclerView(rv: RecyclerView) {
        lueur = Ui.LueurCartes(rv.context, 12).also { rv.addItemDecoration(it) }
    }

    override fun onDetachedFromRecyclerView(rv: RecyclerView) {
        // RecyclerView.setAdapter detaches the previous adapter, so each replacement adapter
        // removes its decoration here instead of stacking a new one.
        lueur?.let { rv.removeItemDecoration(it) }
        lueur = null
    }

    override fun onCreateViewHolder(p: ViewGroup, t: Int): VH {
        val ctx = p.context
        // Diagonal gradient from top-left to bottom-right; its 12 dp corner radius is the outline
        // the root clips its children to.
        val bg = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(0xFF2A303A.toInt(), 0xFF171A20.toInt())).apply {
            cornerRadius = dp(ctx, 12).toFloat()
        }
        val fg = Ui.focusFg(ctx, 12, false, true)
        val root = FrameLayout(ctx).apply {
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(ctx, 104)).apply { setMargins(dp(ctx, 8), dp(ctx, 10), dp(ctx, 8), dp(ctx, 10)) }
            isFocusable = true; isClickable = true; background = bg; foreground = fg; clipToOutline = true
            // BACKGROUND outline together with clipToOutline crops the banner to the rounded
            // corners of bg.
            outlineProvider = ViewOutlineProvider.BACKGROUND // coins arrondis
        }
        val banner = ImageView(ctx).apply { scaleType = ImageView.ScaleType.CENTER_CROP; layoutParams = FrameLayout.LayoutParams(-1, -1) }
        // Icône centrée horizontalement en haut de la tuile ; le nom est en bas.
        val icon = ImageView(ctx).apply { scaleType = ImageView.ScaleType.FIT_CENTER
            layoutParams = FrameLayout.LayoutParams(dp(ctx, 56), dp(ctx, 56), Gravity.CENTER_HORIZONTAL).apply { topMargin = dp(ctx, 14) } }
        val name = TextView(ctx).apply { setTextColor(Color.WHITE); textSize = 13f; typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER; maxLines = 1; setPadding(dp(ctx, 8), 0, dp(ctx, 8), dp(ctx, 10))
            layoutParams = FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM) }
        // Children draw in add order, so the name sits above the icon and the icon above the
        // banner.
        root.addView(banner); root.addView(icon); root.addView(name)
        root.setOnFocusChangeListener { v, f -> Ui.focusFx(v, f, 1.08f, true) }
        return VH(root, banner, icon, name)
    }

    override fun onBindViewHolder(h: VH, i: Int) {
        val it = items[i]
        val pm = h.root.context.packageManager
        // A null pkg becomes a blank package name, and any exception counts as having no banner,
        // which falls back to icon and name.
        val banner = try { pm.getApplicationBanner(it.pkg ?: "") } catch (e: Exception) { null }
        if (banner != null) {
            h.banner.setImageDrawable(banner); h.banner.visibility = View.VISIBLE
            // Every visibility is set on both branches because holders are recycled; a holder last
            // used for an app without a banner would otherwise keep its icon and name.
            h.icon.visibility = View.GONE; h.name.visibility = View.GONE
        } else {
            h.banner.visibility = View.GONE
            // On failure the icon is set to null, which also clears the previous app's icon from a
            // recycled holder.
            h.icon.setImageDrawable(try { pm.getApplicationIcon(it.pkg ?: "") } catch (e: Exception) { null })
            h.icon.visibility = View.VISIBLE
            h.name.text = it.title; h.name.visibility = View.VISIBLE
        }
        // The title stays the content description even when only the banner is shown.
        h.root.contentDescription = it.title
        h.root.setOnClickListener { _ -> onClick(it) }
        // Returning true consumes the long press, so no click follows it.
        h.root.setOnLongClickListener { _ -> onLong(it); true }
    }

    override fun getItemCount() = items.size

    companion object {
        private fun dp(ctx: Context, v: Int) = Ui.dp(ctx, v)
    }
}
