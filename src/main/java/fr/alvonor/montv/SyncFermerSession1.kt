/*
 * Disconnects through Sync.deconnecter, then sets syncFerme to true in the Sync.ap preferences, so
 * the flag is only written after the disconnect call returns.
 */
package fr.alvonor.montv

import android.content.Context

internal class SyncFermerSession1(private val context: Context) : () -> Unit {
  override fun invoke() {
                    Sync.deconnecter(context)
                    Sync.ap(context).edit()
                    .putBoolean("syncFerme", true).commit()
            }
}
