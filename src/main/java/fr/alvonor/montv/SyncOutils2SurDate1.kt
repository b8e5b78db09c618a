/*
 * Sets the context's Sync clock from a date string, swallowing any Throwable thrown while getting
 * the clock or running regler.
 */
package fr.alvonor.montv

import android.content.Context

internal class SyncOutils2SurDate1(private val context: Context) : (String) -> Unit {
  override fun invoke(d: String) {
                try {
                    Sync.horloge(context).regler(d)
                } catch (e: Throwable) { }
            }
}
