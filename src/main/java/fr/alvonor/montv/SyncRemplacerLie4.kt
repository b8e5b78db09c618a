/*
 * Calls Sync.reintegrer for lie first, then Profils.rendreRegistre with avant, always in that
 * order.
 */
package fr.alvonor.montv

import android.content.Context

internal class SyncRemplacerLie4(private val context: Context,private val lie: String,private val avant: String) : () -> Unit {
  override fun invoke() {
                    Sync.reintegrer(context, lie)
                    Profils.rendreRegistre(context, avant)
                }
}
