/*
 * Sort key for a FichierDrive by modifie, with a null value replaced by an empty string.
 */
package fr.alvonor.montv

internal object SyncIndexer1 : (FichierDrive) -> Comparable<*> {
  override fun invoke(it: FichierDrive): Comparable<*> {
                return it.modifie ?: ""
            }
}
