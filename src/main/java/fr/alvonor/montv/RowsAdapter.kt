package fr.alvonor.montv

import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** Rangées d'affiches. Chaque rangée contient un titre, un compteur de position et une liste
 *  horizontale qui garde l'affiche focalisée d'un rebind à l'autre. */
class RowsAdapter(
    private val rows: List<Row>,
    private val onClick: (Item, List<Item>) -> Unit,
    private val onLong: (Item) -> Unit,
    private val onFocus: (Item, Int) -> Unit,
) : RecyclerView.Adapter<RowsAdapter.VH>() {

    class VH(
        val root: LinearLayout,
        val title: TextView,
        val list: RecyclerView,
        val pos: TextView,
    ) : RecyclerView.ViewHolder(root)

    override fun getItemCount() = rows.size

    override fun onCreateViewHolder(parent: ViewGroup, vt: Int): VH {
        val c = parent.context
        val tv = Device.isTv(c)
        // Conteneur vertical : barre de titre puis liste horizontale, sans découpe des enfants.
        val rowBox = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
            )
            // 16 dp de gauche en TV, aucun en mobile ; pas de padding droit.
            setPadding(Ui.dp(c, if (tv) 16 else 0), Ui.dp(c, 6),
                       0,                          Ui.dp(c, 4))
            // Lets children draw outside the row's bounds.
            clipChildren = false
            clipToPadding = false
        }
        val title = TextView(c).apply {
            setTextColor(if (tv) 0xFFCFCFCF.toInt() else 0xFFE5E5E5.toInt())
            textSize = 17f
            typeface = Typeface.DEFAULT_BOLD
            setPadding(Ui.dp(c, 13), 0, 0, 0)
        }
        // Compteur de position, masqué par défaut
        val pos = TextView(c).apply {
            setTextColor(0xFFB3B3B3.toInt())
            textSize = 13f
            typeface = Typeface.DEFAULT_BOLD
            visibility = View.GONE
            setPadding(Ui.dp(c, 12), 0, 0, 0)
        }
        // Barre = titre puis compteur, alignés en bas dans la même ligne
        val bar = LinearLayout(c).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.BOTTOM
            addView(title)
            addView(pos)
        }
        val list = RangeeListe(c).apply {
            setLayoutManager(LinearLayoutManager(c, LinearLayoutManager.HORIZONTAL, false))
            // clipToPadding=false : les affiches se dessinent aussi dans le padding
            // (8 dp de chaque côté, 28 dp à droite en TV).
            setClipToPadding(false)
            setPadding(Ui.dp(c, 8), 0, Ui.dp(c, if (tv) 28 else 8), 0)
            setOverScrollMode(View.OVER_SCROLL_NEVER) // pas d'effet de bord Android au 1er/dernier
            setHasFixedSize(true)
            RowNav.attach(this)
        }
        rowBox.addView(bar)
        rowBox.addView(list)
        return VH(rowBox, title, list, pos)
    }

    override fun onBindViewHolder(h: VH, i: Int) {
        val row = rows[i]
        val ctx = h.root.context
        val tv = Device.isTv(ctx)
        h.title.text = row.title
        // Nombre d'affiches hors commandes, pour le compteur
        val total = row.items.count { it.kind != Kind.CMD }
        // Every bind starts the counter inactive with index -1, whatever state the recycled holder
        // had.
        Ui.rangeeActive(h.title, h.pos, false, -1, total, tv)
        // Position de l'affiche focalisée avant le rebind, -1 sinon
        val saved = h.list.getFocusedChild()?.let { h.list.getChildAdapterPosition(it) } ?: -1
        h.list.adapter = PosterAdapter(row.items, row.wide,
            onClick,
            onLong,
            { it ->
                onFocus(it, h.bindingAdapterPosition)
            },
            { has, idx ->
                val j = row.items.getOrNull(idx)
                Ui.rangeeActive(
                    h.title, h.pos, has,
                    if (j?.kind == Kind.CMD) -1 else idx, total, tv)
            })
        // Rétablit la position précédente + redonne le focus si aucun enfant ne l'a,
        // une fois l'affiche cible mise en page.
        if (saved >= 0 && row.items.isNotEmpty()) {
            // The new list may be shorter than before the rebind, so the saved position is clamped
            // to its last item.
            val target = minOf(saved, row.items.size - 1)
            h.list.scrollToPosition(target)
            h.list.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(v: View, L: Int, T: Int, R: Int, B: Int,
                                            oL: Int, oT: Int, oR: Int, oB: Int) {
                    // Layouts that don't yet include the target return early and keep the listener
                    // for the next pass.
                    val vh = h.list.findViewHolderForAdapterPosition(target) ?: return
                    val tv = vh.itemView
                    // Removed before focusing so the restore runs only once.
                    h.list.removeOnLayoutChangeListener(this)
                    // Never takes focus if a child already holds it.
                    if (h.list.focusedChild == null) tv.requestFocus()
                }
            })
        }
    }
}
