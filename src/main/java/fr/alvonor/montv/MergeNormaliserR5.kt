/*
 * Passes one Long through Merge.clamp, using the limit lim given at construction.
 */
package fr.alvonor.montv

internal class MergeNormaliserR5(private val lim: Long) : kotlin.jvm.functions.Function1<Long, Long> {
    operator override fun invoke(l: Long): Long {
        return Merge.clamp(lim, l)
    }
}
