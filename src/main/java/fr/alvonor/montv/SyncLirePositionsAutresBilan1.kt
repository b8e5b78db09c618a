/*
 * Callback that runs Sync.sauvegarderAvant with only the context and returns its boolean result.
 */
package fr.alvonor.montv

import android.content.Context

internal class SyncLirePositionsAutresBilan1(private val context: Context) : () -> Boolean {
  override fun invoke(): Boolean {
                return Sync.sauvegarderAvant(context)
            }
}
