/*
 * Turns Regions kind 1 on or off for the captured activity, following the Boolean argument.
 */
package fr.alvonor.montv

import android.app.Activity

internal class SetKindOn1(private val a: Activity) : Function1<Boolean, Unit> {
    override fun invoke(on: Boolean) { Regions.setKindOn(a, 1, on) }
}
