package fr.alvonor.montv

/**
 * A value of 0.125 shows 13 %; keys shorter than two characters make substring throw.
 */
internal object BaselineShareEntry : (MutableMap.MutableEntry<String, Double>) -> CharSequence {
    override fun invoke(p1: MutableMap.MutableEntry<String, Double>): CharSequence {
        // Keys carry a two-character prefix that is dropped for display.
        return "${p1.key.substring(2)} ${Math.round(p1.value * 100)} %"
    }
}
