/*
 * Acts as an LcSync predicate that returns false for every input.
 */
package fr.alvonor.montv

internal object MergePlafonner17 : kotlin.jvm.functions.Function1<LcSync, Boolean> {
    operator override fun invoke(it: LcSync): Boolean {
        return false
    }
}
