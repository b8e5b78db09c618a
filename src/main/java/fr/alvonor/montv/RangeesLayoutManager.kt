package fr.alvonor.montv

import android.content.Context
import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * LayoutManager des rangées : pour rendre visible un enfant, on aligne son bord haut sur le
 * haut du viewport s'il dépasse en haut, sinon son bord bas sur le bas du viewport (sans
 * jamais faire sortir son bord haut) ; sans effet si l'enfant est déjà entièrement visible.
 */
class RangeesLayoutManager(c: Context) : LinearLayoutManager(c) {
    override fun requestChildRectangleOnScreen(parent: RecyclerView, child: View, rect: Rect, immediate: Boolean, focusedChildVisible: Boolean): Boolean {
        val haut = paddingTop
        val bas = height - paddingBottom
        // Negative dy scrolls content up into view, positive scrolls it down.
        val dy = when {
            child.top < haut -> child.top - haut
            // Example: viewport 0–1000, child 300–1500 gives min(500, 300) = 300, so a child
            // taller than the viewport keeps its top visible.
            child.bottom > bas -> Math.min(child.bottom - bas, child.top - haut)
            else -> 0
        }
        if (dy == 0) return false
        if (immediate) parent.scrollBy(0, dy) else parent.smoothScrollBy(0, dy)
        return true
    }
}
