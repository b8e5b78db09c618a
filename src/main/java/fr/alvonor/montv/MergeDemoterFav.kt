package fr.alvonor.montv

import kotlin.jvm.internal.Ref

/** Lambda de `demoter` : ramène à `base` le timestamp d'un favori postérieur à `lim`. */
private class MergeDemoterFav(private val lim: Long, private val base: Ref.LongRef) : Function1<FavSync, FavSync> {
    /**
     * t at or below lim stays untouched; otherwise it takes base's current value.
     */
    override fun invoke(f: FavSync): FavSync =
        if (f.t > lim) f.copy(t = base.element) else f
}
