/*
 * Sort key selector that returns each FichierDrive's id as its comparable key.
 */
package fr.alvonor.montv

internal object SyncIndexer2 : (FichierDrive) -> Comparable<*> {
  override fun invoke(it: FichierDrive): Comparable<*> {
                return it.id
            }
}
