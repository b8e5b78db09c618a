package fr.alvonor.montv

/** Référence liée à `Merge.maxLong`, utilisée dans `joindre`. */
private class MergeJoindreMaxLong5(private val receiver: Merge) : Function2<Long, Long, Long> {
    /**
     * Same delegation as the other maxLong wrappers, bound to one receiver.
     */
    override fun invoke(x: Long, y: Long): Long =
        with(receiver) { maxLong(x, y) }
}
