package fr.alvonor.montv

import kotlin.jvm.internal.Ref

/** Lambda de `demoter` appliquant le recalage à une valeur. */
private class MergeDemoterLong5(private val lim: Long, private val base: Ref.LongRef) : Function1<Long, Long> {
    /**
     * Only forwards lim, the shared base ref and x to demoterC.
     */
    override fun invoke(x: Long): Long = Merge.demoterC(lim, base.element, x)
}
