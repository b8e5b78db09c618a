package fr.alvonor.montv

import kotlin.jvm.internal.Ref

/** Lambda de `demoter` appliquant le recalage à une valeur. */
private class MergeDemoterLong7(private val lim: Long, private val base: Ref.LongRef) : Function1<Long, Long> {
    /**
     * Identical forwarding; changes to demoterC affect all three Long lambdas.
     */
    override fun invoke(x: Long): Long = Merge.demoterC(lim, base.element, x)
}
