/*
 * Reopens Channels.menu with the captured activity and back action, and does nothing else.
 */
package fr.alvonor.montv

import android.app.Activity

internal class ReturnToMenu(private val a: Activity, private val back: () -> Unit) : Function0<Unit> {
    override fun invoke() { Channels.menu(a, back) }
}
