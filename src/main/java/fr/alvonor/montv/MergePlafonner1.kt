/*
 * Tests whether an AvisSync's v field equals zero.
 */
package fr.alvonor.montv

internal object MergePlafonner1 : kotlin.jvm.functions.Function1<AvisSync, Boolean> {
    operator override fun invoke(it: AvisSync): Boolean {
        return it.v == 0
    }
}
