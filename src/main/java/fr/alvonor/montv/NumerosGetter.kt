/*
 * Returns Channels.numerosTuilesOn for the captured activity, read again on every call.
 */
package fr.alvonor.montv

import android.app.Activity

internal class NumerosGetter(private val a: Activity) : Function0<Boolean> {
    override fun invoke() = Channels.numerosTuilesOn(a)
}
