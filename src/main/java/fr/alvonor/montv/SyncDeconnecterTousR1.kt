/*
 * Supplier that returns the held HorlogeSync's current time on every call.
 */
package fr.alvonor.montv

internal class SyncDeconnecterTousR1(private val horloge: HorlogeSync) : () -> Long {
  override fun invoke(): Long {
                    return horloge.maintenant()
            }
}
