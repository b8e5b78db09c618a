/*
 * When invoked, opens Channels.hiddenMenu with the captured activity and back action.
 */
package fr.alvonor.montv

import android.app.Activity

internal class HiddenMenuOpen(private val a: Activity, private val back: () -> Unit) : Function0<Unit> {
    override fun invoke() { Channels.hiddenMenu(a, back) }
}
