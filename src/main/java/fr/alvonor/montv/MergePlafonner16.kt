/*
 * Returns a DeclSync's t field as a Long, for use as a key.
 */
package fr.alvonor.montv

internal object MergePlafonner16 : kotlin.jvm.functions.Function1<DeclSync, Long> {
    operator override fun invoke(it: DeclSync): Long {
        return it.t
    }
}
