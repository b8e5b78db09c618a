/*
 * Stores the Boolean argument through Store.setChKiosk for the captured activity.
 */
package fr.alvonor.montv

import android.app.Activity

internal class SetKiosk(private val a: Activity) : Function1<Boolean, Unit> {
    override fun invoke(v: Boolean) { Store.setChKiosk(a, v) }
}
