/*
 * Delegates to Profils.remplacerParReference with the captured context, lie and target entry, and
 * returns its boolean result.
 */
package fr.alvonor.montv

import android.content.Context

internal class SyncRemplacerLie3(private val context: Context,private val lie: String,private val cible: SyncRegistre.Entree) : () -> Boolean {
  override fun invoke(): Boolean =
                    Profils.remplacerParReference(context, lie, cible)
}
