/*
 * Matches a name whose profile, as read by NomsSynchro.profilDe, equals the captured id.
 */
package fr.alvonor.montv

internal class SyncNettoyerProfilDrive3(private val id: String) : (String) -> Boolean {
  override fun invoke(nom: String): Boolean =
                    NomsSynchro.profilDe(nom) == id
            }
