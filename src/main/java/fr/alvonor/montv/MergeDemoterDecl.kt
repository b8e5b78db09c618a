package fr.alvonor.montv

import kotlin.jvm.internal.Ref

/** Lambda de `demoter` : ramène à `base` le timestamp d'une déclaration postérieure à `lim`. */
private class MergeDemoterDecl(private val lim: Long, private val base: Ref.LongRef) : Function1<DeclSync, DeclSync> {
    /**
     * A declaration at or below lim keeps its t; otherwise t becomes base.element.
     */
    override fun invoke(d: DeclSync): DeclSync =
        if (d.t > lim) d.copy(t = base.element) else d
}
