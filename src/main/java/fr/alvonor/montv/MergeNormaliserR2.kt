/*
 * Keeps a FavSync as is when Merge.clamp(lim, t) leaves t unchanged; otherwise returns a copy
 * holding the clamped t.
 */
package fr.alvonor.montv

internal class MergeNormaliserR2(private val lim: Long) : kotlin.jvm.functions.Function1<FavSync, FavSync> {
    operator override fun invoke(it: FavSync): FavSync {
        return if (Merge.clamp(lim, it.t) == it.t) it else it.copy(t = Merge.clamp(lim, it.t))
    }
}
