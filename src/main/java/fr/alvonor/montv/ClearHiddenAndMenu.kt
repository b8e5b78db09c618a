package fr.alvonor.montv

import android.app.Activity

// Réaffiche toutes les chaînes masquées puis rouvre le menu.
internal class ClearHiddenAndMenu(private val a: Activity, private val back: () -> Unit) : Function0<Unit> {
    override fun invoke() {
        // Order: clear hidden channels, confirm by toast, then reopen the menu with back.
        Store.clearChHidden(a); Actions.toast(a, s(a, R.string.chaines_reaffichees)); Channels.menu(a, back)
    }
}
