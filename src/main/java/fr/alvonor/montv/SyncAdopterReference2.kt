/*
 * No-argument callback that calls Sync.redemarrer with the captured context each time it is
 * invoked.
 */
package fr.alvonor.montv

import android.content.Context

internal class SyncAdopterReference2(private val context: Context) : () -> Unit {
         override fun invoke() {
                        Sync.redemarrer(context)
        }
      }
