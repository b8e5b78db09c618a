/*
 * Exposes Store.chHideDead for the captured activity as a no-argument Boolean function, read again
 * on each call.
 */
package fr.alvonor.montv

import android.app.Activity

internal class ChHideDeadGetter(private val a: Activity) : Function0<Boolean> {
    override fun invoke() = Store.chHideDead(a)
}
