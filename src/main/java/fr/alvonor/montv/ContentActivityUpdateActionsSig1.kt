package fr.alvonor.montv

/**
 * Returns the String label of an action pair and ignores its callback.
 */
internal object ContentActivityUpdateActionsSig1 : (Pair<String, () -> Unit>) -> CharSequence {
    override fun invoke(it: Pair<String, () -> Unit>): CharSequence {
        return it.first
    }
}
