/*
 * Returns an LcSync unchanged unless Merge.clamp(lim, t) differs from t, in which case a copy
 * carries the clamped t.
 */
package fr.alvonor.montv

internal class MergeNormaliserR8(private val lim: Long) : kotlin.jvm.functions.Function1<LcSync, LcSync> {
    operator override fun invoke(it: LcSync): LcSync {
        return if (Merge.clamp(lim, it.t) != it.t) it.copy(t = Merge.clamp(lim, it.t)) else it
    }
}
