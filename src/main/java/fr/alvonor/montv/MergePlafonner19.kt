package fr.alvonor.montv

/**
 * Acts as a Long predicate that always answers false, whatever the argument.
 */
internal object MergePlafonner19 : kotlin.jvm.functions.Function1<Long, Boolean> {
    operator override fun invoke(l: Long): Boolean {
        return false
    }
}
