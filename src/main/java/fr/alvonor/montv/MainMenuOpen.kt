/*
 * When invoked, opens Channels.mainMenu with the captured activity and back action.
 */
package fr.alvonor.montv

import android.app.Activity

internal class MainMenuOpen(private val a: Activity, private val back: () -> Unit) : Function0<Unit> {
    override fun invoke() { Channels.mainMenu(a, back) }
}
