package fr.alvonor.montv

import kotlin.jvm.internal.Ref

/** Lambda de `demoter` appliquant le recalage à une valeur. */
private class MergeDemoterLong6(private val lim: Long, private val base: Ref.LongRef) : Function1<Long, Long> {
    /**
     * Identical to MergeDemoterLong5; all share the same base ref.
     */
    override fun invoke(x: Long): Long = Merge.demoterC(lim, base.element, x)
}
