package fr.alvonor.montv

import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

object RowNav {

    /**
     * Uptime deadline of the current edge jump, where 0 means none. Every row shares it, since
     * this is an object.
     */
    @Volatile private var enCoursJusqua = 0L
    private fun enCours() = SystemClock.uptimeMillis() < enCoursJusqua

    /** Branche les gardes de saut au bord sur un RecyclerView horizontal de rangée. */
    fun attach(rv: RecyclerView) {
        // Pas de surbrillance de focus par défaut sur la rangée.
        rv.defaultFocusHighlightEnabled = false
        // Verrouillage DUR pendant le saut (500 ms) : aucune touche D-pad gauche/droite
        // ne doit agir.
        rv.setOnKeyListener { _, keyCode, event ->
            val dPad = keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
            // Only key-downs are swallowed during the lock, and key-ups still pass.
            dPad && enCours() && event.action == KeyEvent.ACTION_DOWN
        }
    }

    /**
     * Gère une touche D-pad gauche/droite sur un item de rangée. Renvoie true si géré :
     * - bord atteint → consomme (pas d'échappée) ;
     * - maintien prolongé vers la gauche → saut au 1er item.
     * Le choix est délégué à RowNavRegle.
     */
    fun onKey(v: View, code: Int, ev: KeyEvent): Boolean {
        val dir = when (code) {
            KeyEvent.KEYCODE_DPAD_LEFT -> -1
            KeyEvent.KEYCODE_DPAD_RIGHT -> 1
            else -> return false
        }
        if (ev.action != KeyEvent.ACTION_DOWN) return false
        // Verrouillage dur pendant qu'un saut au bord est en cours : on consomme
        // sans rien faire, pour qu'aucun appui gauche/droite ne passe au travers.
        if (enCours()) return true
        // The item must be a direct child of the RecyclerView, otherwise the system handles the
        // key.
        val rv = v.parent as? RecyclerView ?: return false
        val n = rv.adapter?.itemCount ?: return false
        // This may be NO_POSITION (-1), and the rules then return DEFAULT.
        val pos = rv.getChildAdapterPosition(v)

        return when (when (val lm = rv.layoutManager) {
            // Grille verticale : garde BORD seule, sans saut au maintien.
            is GridLayoutManager -> if (lm.orientation == RecyclerView.VERTICAL)
                // With 4 columns, items 0, 4 and 8 stay on left.
                RowNavRegle.decideGrille(dir, pos, n, lm.spanCount) else RowNavRegle.Act.DEFAULT
            // Rangées horizontales : bord + saut au début en maintien.
            is LinearLayoutManager -> if (lm.orientation == LinearLayoutManager.HORIZONTAL)
                RowNavRegle.decide(dir, ev.repeatCount, pos, n) else RowNavRegle.Act.DEFAULT
            else -> RowNavRegle.Act.DEFAULT
        }) {
            RowNavRegle.Act.DEFAULT -> return false
            RowNavRegle.Act.STAY -> return true            // consomme : bord atteint, ne quitte pas la rangée
            RowNavRegle.Act.JUMP_START -> { sauter(rv, debutGauche = true); return true }
        }
    }

    /** Boutons de la ligne qui participent au focus : seuls les boutons
     *  FOCUSABLES et VISIBLES comptent pour déterminer les bornes. */
    private fun bordsSel(ligne: ViewGroup): List<View> =
        (0 until ligne.childCount).map { ligne.getChildAt(it) }
            .filter { it.isFocusable && it.visibility == View.VISIBLE }

    /** Listener bord à poser sur les boutons individuels d'une ligne :
     *  refuse de sortir du 1er bouton quand on pousse à gauche, et du
     *  DERNIER quand on pousse à droite. */
    fun bords(ligne: ViewGroup) {
        for (i in 0 until ligne.childCount) {
            ligne.getChildAt(i).setOnKeyListener { v, code, ev ->
                val dir = when (code) {
                    KeyEvent.KEYCODE_DPAD_LEFT -> -1
                    KeyEvent.KEYCODE_DPAD_RIGHT -> 1
                    else -> return@setOnKeyListener false
                }
                if (ev.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                val sel = bordsSel(ligne)
                // L'appui pousse hors de la ligne → consommé ;
                // sinon laisser le système déplacer le focus normalement.
                val idx = sel.indexOf(v)
                // The list is rebuilt on each press, so hidden buttons are skipped. A button not
                // in it gives -1 and DEFAULT.
                RowNavRegle.decideBords(dir, idx, sel.size) == RowNavRegle.Act.STAY
            }
        }
    }

    /** Déplace le focus au tout premier item (début) ou au tout dernier (fin).
     *  Verrou dur pendant le défilement. */
    private fun sauter(rv: RecyclerView, debutGauche: Boolean) {
        val lm = rv.layoutManager as? LinearLayoutManager ?: return
        val n = rv.adapter?.itemCount ?: return
        if (n == 0) return
        val cible = if (debutGauche) 0 else n - 1
        // Verrou dur : le RecyclerView prend lui-même le focus pendant que
        // la rangée défile jusqu'à la cible.
        enCoursJusqua = SystemClock.uptimeMillis() + 500
        val oldFocusable = rv.descendantFocusability
        val oldRvFocusable = rv.isFocusable
        rv.descendantFocusability = ViewGroup.FOCUS_BEFORE_DESCENDANTS
        rv.isFocusable = true
        // Focus parks on the RecyclerView itself until the target item is laid out.
        rv.requestFocus()
        rv.stopScroll()
        lm.scrollToPositionWithOffset(cible, 0)
        lateinit var autres: ViewTreeObserver.OnPreDrawListener
        var fait = false
        fun terminer() {
            // Both the pre-draw listener and the delayed post call this, and only the first call
            // acts.
            if (fait) return
            fait = true
            // removeOnPreDrawListener throws if this observer is no longer alive.
            runCatching { rv.viewTreeObserver.removeOnPreDrawListener(autres) }
            val vhCible = rv.findViewHolderForAdapterPosition(cible)
            val cibleView = vhCible?.itemView
                ?: rv.getChildAt(if (debutGauche) 0 else rv.childCount - 1)
            // This is skipped when focus has left the RecyclerView in the meantime.
            if (rv.hasFocus()) cibleView?.requestFocus()
            // Restaurer le RecyclerView (descendantFocusability + isFocusable).
            rv.descendantFocusability = oldFocusable
            rv.isFocusable = oldRvFocusable
            enCoursJusqua = 0L
        }
        var essais = 0
        autres = ViewTreeObserver.OnPreDrawListener {
            val found = rv.findViewHolderForAdapterPosition(cible) != null
            // Returning true lets each frame draw. After the sixth frame without the target,
            // terminer runs anyway.
            if (!found) {
                essais++
                // 6 frames au plus pour que la cible soit posée ; le délai
                // de 400 ms sert de filet.
                if (essais < 6) return@OnPreDrawListener true
            }
            terminer()
            true
        }
        rv.viewTreeObserver.addOnPreDrawListener(autres)
        rv.postDelayed({ terminer() }, 400)
    }
}
