/*
 * Passes the Boolean argument to Channels.setNumerosTuiles for the captured activity.
 */
package fr.alvonor.montv

import android.app.Activity

internal class SetNumeros(private val a: Activity) : Function1<Boolean, Unit> {
    override fun invoke(v: Boolean) { Channels.setNumerosTuiles(a, v) }
}
