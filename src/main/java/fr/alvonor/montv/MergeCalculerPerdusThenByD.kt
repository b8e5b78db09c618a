package fr.alvonor.montv

import kotlin.comparisons.compareValues

/**
 * Départage par `d` croissant pour `calculerPerdus`,
 * lorsque le comparator primaire donne l'égalité.
 */
private class MergeCalculerPerdusThenByD(private val primary: Comparator<AvisPerdu>) : Comparator<AvisPerdu> {
    override fun compare(a: AvisPerdu, b: AvisPerdu): Int {
        val primaryResult = primary.compare(a, b)
        return if (primaryResult == 0) {
            // compareValues orders a null d before every non-null d when the primary ties.
            compareValues(a.d, b.d)
        } else {
            primaryResult
        }
    }
}
