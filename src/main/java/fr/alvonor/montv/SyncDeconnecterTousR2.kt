/*
 * Stores the given timestamp under gdConnecteT in the Sync.ap preferences and writes it
 * synchronously with commit.
 */
package fr.alvonor.montv

import android.content.Context

internal class SyncDeconnecterTousR2(private val context: Context) : (Long) -> Unit {
  override fun invoke(d: Long) {
                    Sync.ap(context).edit()
                    .putLong("gdConnecteT", d).commit()
            }
}
