/*
 * Returns an LcSync's t field as a Long, for use as a key.
 */
package fr.alvonor.montv

internal object MergePlafonner18 : kotlin.jvm.functions.Function1<LcSync, Long> {
    operator override fun invoke(it: LcSync): Long {
        return it.t
    }
}
