/*
 * Does the same as ReturnToMenu: it reopens Channels.menu with the captured back action.
 */
package fr.alvonor.montv

import android.app.Activity

internal class ReturnToMenuFromMain(private val a: Activity, private val back: () -> Unit) : Function0<Unit> {
    override fun invoke() { Channels.menu(a, back) }
}
