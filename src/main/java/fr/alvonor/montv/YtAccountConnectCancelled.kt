/*
 * Wraps the cancellation flag and activity as a no-argument Boolean callback answered by
 * YtAccount.connectLambda14Annule.
 */
package fr.alvonor.montv

import android.app.Activity

import java.util.concurrent.atomic.AtomicBoolean

internal class YtAccountConnectCancelled(
    private val cancelled: AtomicBoolean,
    private val activity: Activity,
) : () -> Boolean {
    override fun invoke(): Boolean = YtAccount.connectLambda14Annule(cancelled, activity)
}
