package fr.alvonor.montv

import kotlin.jvm.internal.Ref

/** Lambda de `demoter` : ramène à `base` le timestamp d'un `LcSync` postérieur à `lim`. */
private class MergeDemoterLc(private val lim: Long, private val base: Ref.LongRef) : Function1<LcSync, LcSync> {
    /**
     * Only t is rewritten, to the base value read when invoked.
     */
    override fun invoke(l: LcSync): LcSync =
        if (l.t > lim) l.copy(t = base.element) else l
}
