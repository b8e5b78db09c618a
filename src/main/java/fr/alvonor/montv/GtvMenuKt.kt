package fr.alvonor.montv

import android.app.Activity
import android.app.Dialog
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewParent
import android.widget.EditText
import android.widget.ScrollView

/** vrai si `v` est descendante de `ancetre`. */
private fun estDans(v: View, ancetre: View): Boolean {
    // Starts at the parent, so a view never counts as its own descendant.
    var p: ViewParent? = v.parent
    while (p != null) {
        if (p === ancetre) return true
        p = p.parent
    }
    return false
}

/**
 * Dialogue modal partagé : navigation à la molette ([MoletteNav]) et au D-pad.
 */
internal fun dialogueMolette(a: Activity, theme: Int): Dialog =
    object : Dialog(a, theme) {
        override fun onAttachedToWindow() {
            super.onAttachedToWindow()
            // Wheel tracking starts once the dialog's window is attached.
            MoletteNav.suivre(this)
        }
        override fun dispatchGenericMotionEvent(ev: MotionEvent): Boolean =
            if (MoletteNav.gerer(this, ev)) true else super.dispatchGenericMotionEvent(ev)
        // les touches de saut déplacent le focus entre les cibles atteignables ;
        // ↓ sur la dernière ligne reboucle en haut du panneau.
        override fun dispatchKeyEvent(ev: KeyEvent): Boolean {
            // les touches de retour autres que Back ferment ce panneau
            if (ev.keyCode != KeyEvent.KEYCODE_BACK &&
                ReglesReglages.estRetour(ev.keyCode, currentFocus is EditText)
            ) {
                // Only the first press cancels; releases and repeats are consumed as well so they
                // reach no other handler.
                if (ev.action == KeyEvent.ACTION_DOWN && ev.repeatCount == 0) cancel()
                return true
            }
            if (ev.action == KeyEvent.ACTION_DOWN) {
                val saut = ReglesReglages.saut(ev.keyCode)
                // Only a fresh press wraps around, so holding down never jumps back to the top.
                val boucleBas = ev.keyCode == KeyEvent.KEYCODE_DPAD_DOWN && ev.repeatCount == 0
                if (saut != 0 || boucleBas) {
                    val cibles = ArrayList<View>()
                    window?.decorView?.addFocusables(cibles, View.FOCUS_DOWN, 0)
                    val vues = cibles.filter { it.isShown && it.isEnabled && it.isFocusable }
                    // on écarte les vues qui contiennent une autre cible focalisable
                    val atteignables = vues.filter { v -> vues.none { it !== v && estDans(it, v) } }
                    val i = atteignables.indexOfFirst { it === currentFocus }
                    // If the current focus is not among the targets, default key handling applies.
                    if (i >= 0 && saut != 0) {
                        atteignables[ReglesReglages.cible(i, atteignables.size, saut)].requestFocus()
                        return true
                    }
                    // retour en haut : on remet le ScrollView parent à zéro avant de focaliser
                    if (i >= 0 && boucleBas && ReglesReglages.boucleBas(i, atteignables.size)) {
                        var p: ViewParent? = atteignables[0].parent
                        // Climbs to the nearest enclosing ScrollView, if there is one.
                        while (p != null && p !is ScrollView) p = p.parent
                        (p as? ScrollView)?.scrollTo(0, 0)
                        atteignables[0].requestFocus()
                        return true
                    }
                }
            }
            return super.dispatchKeyEvent(ev)
        }
    }
