package fr.alvonor.montv

/**
 * Départage par `v` croissant pour `calculerPerdus`,
 * lorsque le comparator primaire donne l'égalité.
 */
private class MergeCalculerPerdusThenByV(private val primary: Comparator<AvisPerdu>) : Comparator<AvisPerdu> {
    override fun compare(a: AvisPerdu, b: AvisPerdu): Int {
        val primaryResult = primary.compare(a, b)
        return if (primaryResult == 0) {
            // Ascending v; the result is 0 only when both primary and v tie.
            a.v.compareTo(b.v)
        } else {
            primaryResult
        }
    }
}
