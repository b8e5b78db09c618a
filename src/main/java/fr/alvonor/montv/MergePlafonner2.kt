/*
 * Returns an AvisSync's t field as a Long, for use as a key.
 */
package fr.alvonor.montv

internal object MergePlafonner2 : kotlin.jvm.functions.Function1<AvisSync, Long> {
    operator override fun invoke(it: AvisSync): Long {
        return it.t
    }
}
