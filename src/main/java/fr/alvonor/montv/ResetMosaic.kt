package fr.alvonor.montv

import android.app.Activity

// Réinitialise la numérotation de la mosaïque puis rouvre le menu.
internal class ResetMosaic(private val a: Activity, private val back: () -> Unit) : Function0<Unit> {
    /**
     * Reset runs first, then the toast, then the menu reopens with back.
     */
    override fun invoke() { Numerotation.reinitialiser(a); Actions.toast(a, s(a, R.string.mosaique_reinit_toast)); Channels.menu(a, back) }
}
