/*
 * Reads Store.chKiosk for the captured activity each time it is invoked.
 */
package fr.alvonor.montv

import android.app.Activity

internal class KioskGetter(private val a: Activity) : Function0<Boolean> {
    override fun invoke() = Store.chKiosk(a)
}
