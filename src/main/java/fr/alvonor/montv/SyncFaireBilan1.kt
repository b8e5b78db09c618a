/*
 * Calls Sync.sauvegarderAvant and returns its result, passing true exactly when the captured miens
 * list is non-empty.
 */
package fr.alvonor.montv

import android.content.Context

internal class SyncFaireBilan1(private val context: Context,private val miens: List<AvisPerdu>) : () -> Boolean {
  override fun invoke(): Boolean {
                return Sync.sauvegarderAvant(context, miens.isNotEmpty())
            }
}
