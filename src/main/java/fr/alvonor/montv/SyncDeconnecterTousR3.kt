/*
 * Saves the given string as gdRevoqueVu in the Sync.ap preferences, committed synchronously before
 * invoke returns.
 */
package fr.alvonor.montv

import android.content.Context

internal class SyncDeconnecterTousR3(private val context: Context) : (String) -> Unit {
  override fun invoke(g: String) {
                    Sync.ap(context).edit()
                    .putString("gdRevoqueVu", g).commit()
            }
}
