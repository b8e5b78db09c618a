/*
 * Runs an AvisSync's t through Merge.clamp with lim, returning the same instance when the result
 * equals t and a copy with the new t otherwise.
 */
package fr.alvonor.montv

internal class MergeNormaliserR1(private val lim: Long) : kotlin.jvm.functions.Function1<AvisSync, AvisSync> {
    operator override fun invoke(it: AvisSync): AvisSync {
        return if (Merge.clamp(lim, it.t) != it.t) it.copy(t = Merge.clamp(lim, it.t)) else it
    }
}
