package fr.alvonor.montv

/** Référence liée à `Merge.maxLong`, utilisée dans `joindre`. */
private class MergeJoindreMaxLong7(private val receiver: Merge) : Function2<Long, Long, Long> {
    /**
     * Bound receiver call to maxLong with x first, then y.
     */
    override fun invoke(x: Long, y: Long): Long =
        with(receiver) { maxLong(x, y) }
}
