/*
 * Saves the group's key as the main country, shows a toast that names nom, then reopens
 * Channels.menu with the same back action.
 */
package fr.alvonor.montv

import android.app.Activity

internal class SetCountry(private val a: Activity, private val g: Group, private val nom: String, private val back: () -> Unit) : Function0<Unit> {
    override fun invoke() {
        Store.setMainCountry(a, g.key); Actions.toast(a, s(a, R.string.chaines_pays_toast, nom)); Channels.menu(a, back)
    }
}
