/*
 * Writes the Boolean argument through Store.setChHideDead for the captured activity.
 */
package fr.alvonor.montv

import android.app.Activity

internal class SetHideDead(private val a: Activity) : Function1<Boolean, Unit> {
    override fun invoke(v: Boolean) { Store.setChHideDead(a, v) }
}
