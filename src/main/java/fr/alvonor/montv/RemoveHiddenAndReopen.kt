/*
 * Removes key k through Store.removeChHidden, then reopens Channels.hiddenMenu; the removal comes
 * first, so the menu is opened after the change.
 */
package fr.alvonor.montv

import android.app.Activity

internal class RemoveHiddenAndReopen(private val a: Activity, private val k: String, private val back: () -> Unit) : Function0<Unit> {
    override fun invoke() { Store.removeChHidden(a, k); Channels.hiddenMenu(a, back) }
}
