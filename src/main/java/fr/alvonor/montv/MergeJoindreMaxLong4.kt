package fr.alvonor.montv

/** Référence liée à `Merge.maxLong`, utilisée dans `joindre`. */
private class MergeJoindreMaxLong4(private val receiver: Merge) : Function2<Long, Long, Long> {
    /**
     * Passes x and y to the receiver's maxLong in their given order.
     */
    override fun invoke(x: Long, y: Long): Long =
        with(receiver) { maxLong(x, y) }
}
