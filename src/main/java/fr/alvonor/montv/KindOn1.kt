/*
 * Reads Regions.kindOn for kind 1 as a no-argument Boolean function bound to the activity.
 */
package fr.alvonor.montv

import android.app.Activity

internal class KindOn1(private val a: Activity) : Function0<Boolean> {
    override fun invoke() = Regions.kindOn(a, 1)
}
