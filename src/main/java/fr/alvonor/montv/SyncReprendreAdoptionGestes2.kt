/*
 * No-argument callback that passes the captured lie to Sync.exclure with its context.
 */
package fr.alvonor.montv

import android.content.Context

internal class SyncReprendreAdoptionGestes2(private val context: Context,private val lie: String) : () -> Unit {
  override fun invoke() {
                        Sync.exclure(context, lie)
                    }
}
