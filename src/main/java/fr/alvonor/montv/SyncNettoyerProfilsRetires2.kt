/*
 * Predicate that accepts a name only if NomsSynchro.profilDe returns a non-null id contained in
 * ids; a null profile is rejected.
 */
package fr.alvonor.montv

internal class SyncNettoyerProfilsRetires2(private val ids: java.util.HashSet<String>) : (String) -> Boolean {
  override fun invoke(nom: String): Boolean {
                    val id = NomsSynchro.profilDe(nom)
                    return id != null && id in ids
                }
}
