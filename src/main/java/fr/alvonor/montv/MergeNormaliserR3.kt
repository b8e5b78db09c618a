/*
 * Runs both ts and retire through Merge.clamp with lim; the instance is kept only when neither
 * value changes, otherwise a single copy replaces both.
 */
package fr.alvonor.montv

internal class MergeNormaliserR3(private val lim: Long) : kotlin.jvm.functions.Function1<HistSync, HistSync> {
    operator override fun invoke(it: HistSync): HistSync {
        return if (Merge.clamp(lim, it.ts) == it.ts && Merge.clamp(lim, it.retire) == it.retire) it else it.copy(ts = Merge.clamp(lim, it.ts), retire = Merge.clamp(lim, it.retire))
    }
}
