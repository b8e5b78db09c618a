/*
 * Identity function on a Long that returns its argument untouched.
 */
package fr.alvonor.montv

internal object MergePlafonner20 : kotlin.jvm.functions.Function1<Long, Long> {
    operator override fun invoke(it: Long): Long {
        return it
    }
}
