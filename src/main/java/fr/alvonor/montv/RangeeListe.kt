package fr.alvonor.montv

import android.content.Context
import android.graphics.Rect
import android.util.Log
import android.view.View

import androidx.recyclerview.widget.RecyclerView

/**
 * Une rangée de cartes : un RecyclerView qui mémorise la colonne visée (x écran) au dernier
 * focus, réutilisée à l'entrée par le haut ou par le bas.
 */
class RangeeListe(c: Context) : RecyclerView(c) {
    /**
     * Reused buffer for getLocationOnScreen, so a focus change does not allocate.
     */
    private val loc = IntArray(2)

    override fun requestChildFocus(child: android.view.View?, focused: android.view.View?) {
        super.requestChildFocus(child, focused)
        child?.let {
            it.getLocationOnScreen(loc)
            // Screen x of the focused card's centre, shared by every row through the companion so
            // the column carries across rows.
            derniereX = loc[0] + it.width / 2
        }
    }

    override fun onRequestFocusInDescendants(direction: Int, previouslyFocusedRect: Rect?): Boolean {
        // Only vertical entries aim at a column; mid-layout the child positions are unsettled, so
        // the default search runs instead.
        if ((direction == FOCUS_UP || direction == FOCUS_DOWN) && childCount > 0 && !isComputingLayout) {
            getLocationOnScreen(loc)
            // repère horizontal où viser : colonne mémorisée (x écran), sinon centre du
            // rectangle précédemment focalisé relatif à la bordure gauche
            val cible = when {
                // Converts the remembered screen x into this row's coordinates; -1 means no card
                // has been focused yet.
                derniereX >= 0 -> derniereX - loc[0]
                previouslyFocusedRect != null -> previouslyFocusedRect.centerX() - left
                else -> null
            }
            var best: android.view.View? = null; var distBest = Int.MAX_VALUE
            for (i in 0 until childCount) {
                val v = getChildAt(i)
                if (!v.isFocusable || v.visibility != 0) continue
                // Only cards lying wholly inside the row qualify.
                if (v.left < 0 || v.right > width) continue
                // Without a target, the leftmost card wins.
                val d = if (cible != null) kotlin.math.abs((v.left + v.right) / 2 - cible) else v.left
                if (d < distBest) { best = v; distBest = d }
            }
            if (best != null && best.requestFocus(direction, null)) {
                Log.i("MonTVDiag", "rangée : arrivée par ${if (direction == FOCUS_UP) "haut" else "bas"} sur la carte ${getChildAdapterPosition(best) + 1}")
                return true
            }
        }
        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect)
    }

    companion object { @Volatile var derniereX: Int = -1 }
}
