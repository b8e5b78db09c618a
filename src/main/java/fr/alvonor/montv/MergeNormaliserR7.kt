/*
 * A DeclSync comes back unchanged only when Merge.clamp(lim, t) equals t and w is finite;
 * otherwise a copy clamps t and keeps w when it is finite.
 */
package fr.alvonor.montv

internal class MergeNormaliserR7(private val lim: Long) : kotlin.jvm.functions.Function1<DeclSync, DeclSync> {
    operator override fun invoke(it: DeclSync): DeclSync {
        // Non-finite weights are reset to 0.0
        return if (Merge.clamp(lim, it.t) == it.t && !it.w.isInfinite() && !it.w.isNaN()) it else it.copy(w = if (!it.w.isInfinite() && !it.w.isNaN()) it.w else 0.0, t = Merge.clamp(lim, it.t))
    }
}
