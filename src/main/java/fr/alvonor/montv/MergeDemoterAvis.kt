package fr.alvonor.montv

import kotlin.jvm.internal.Ref

/** Lambda de `demoter` : ramène à `base` le timestamp d'un avis postérieur à `lim`. */
private class MergeDemoterAvis(private val lim: Long, private val base: Ref.LongRef) : Function1<AvisSync, AvisSync> {
    /**
     * Only t changes; base.element is read at each call, not at construction.
     */
    override fun invoke(a: AvisSync): AvisSync =
        if (a.t > lim) a.copy(t = base.element) else a
}
