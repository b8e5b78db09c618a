package fr.alvonor.montv

import kotlin.jvm.internal.Ref

/** Lambda de `demoter` : recale `ts` et `retire` d'un historique dès que l'un dépasse `lim`. */
private class MergeDemoterHist(private val lim: Long, private val base: Ref.LongRef) : Function1<HistSync, HistSync> {
    override fun invoke(h: HistSync): HistSync {
        // The same instance is returned when neither ts nor retire exceeds lim.
        if (h.ts <= lim && h.retire <= lim) return h
        fun dc(x: Long): Long = Merge.demoterC(lim, base.element, x)
        // Once either exceeds lim, both fields pass through demoterC, not just that one.
        return h.copy(ts = dc(h.ts), retire = dc(h.retire))
    }
}
