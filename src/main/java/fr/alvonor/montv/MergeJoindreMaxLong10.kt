package fr.alvonor.montv

/** Référence liée à `Merge.maxLong`, utilisée dans `joindre`. */
private class MergeJoindreMaxLong10(private val receiver: Merge) : Function2<Long, Long, Long> {
    /**
     * Delegates to the receiver's maxLong without changing either argument.
     */
    override fun invoke(x: Long, y: Long): Long =
        with(receiver) { maxLong(x, y) }
}
