/*
 * Clears the stored channel order, confirms it with a toast, then reopens Channels.menu with the
 * same back action.
 */
package fr.alvonor.montv

import android.app.Activity

internal class ClearOrder(private val a: Activity, private val back: () -> Unit) : Function0<Unit> {
    override fun invoke() { Store.clearChOrder(a); Actions.toast(a, s(a, R.string.chaines_ordre_toast)); Channels.menu(a, back) }
}
