package fr.alvonor.montv

import android.app.AlertDialog
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout

/**
 * Empile verticalement les boutons visibles d'un AlertDialog, chacun en pleine
 * largeur et centré.
 *
 * Appliquer APRES show() : les boutons n'existent pas avant.
 * Defensif : toute erreur de layout ne doit JAMAIS faire planter la modale.
 */
internal object BoutonsEgaux {
    fun appliquer(d: AlertDialog) {
        try {
            val visibles = listOf(
                AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE
            ).mapNotNull { d.getButton(it) }.filter { it.visibility == View.VISIBLE }
            if (visibles.size < 2) return // rien a partager
            // If the first button has no ViewGroup parent, the dialog is left untouched.
            val pied = visibles.first().parent as? ViewGroup ?: return
            // masque les enfants du pied qui ne sont pas des boutons (espaceur...)
            for (i in 0 until pied.childCount) {
                val enfant = pied.getChildAt(i)
                // Once stacked vertically, any non-button child such as a spacer would take its
                // own row between buttons.
                if (enfant !is Button) enfant.visibility = View.GONE
            }
            if (pied is LinearLayout) {
                pied.orientation = LinearLayout.VERTICAL
            }
            for (b in visibles) {
                b.layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                )
                b.gravity = Gravity.CENTER
            }
            // The dialog is already laid out after show(), so the new params only apply after this
            // request.
            pied.requestLayout()
        } catch (_: Throwable) {
            // layout inattendu : la modale reste affichee telle quelle
        }
    }
}
