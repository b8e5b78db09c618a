package fr.alvonor.montv

/** Référence liée à `Merge.maxLong`, utilisée dans `joindre`. */
private class MergeJoindreMaxLong6(private val receiver: Merge) : Function2<Long, Long, Long> {
    /**
     * Forwards to maxLong; argument order is kept as received.
     */
    override fun invoke(x: Long, y: Long): Long =
        with(receiver) { maxLong(x, y) }
}
