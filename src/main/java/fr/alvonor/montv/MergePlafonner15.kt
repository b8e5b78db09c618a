/*
 * Acts as a DeclSync predicate that returns false for every input.
 */
package fr.alvonor.montv

internal object MergePlafonner15 : kotlin.jvm.functions.Function1<DeclSync, Boolean> {
    operator override fun invoke(it: DeclSync): Boolean {
        return false
    }
}
