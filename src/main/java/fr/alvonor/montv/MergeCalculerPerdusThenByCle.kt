package fr.alvonor.montv

import kotlin.comparisons.compareValues

/**
 * Départage par `cle` croissante pour `calculerPerdus`,
 * lorsque le comparator primaire donne l'égalité.
 */
private class MergeCalculerPerdusThenByCle(private val primary: Comparator<AvisPerdu>) : Comparator<AvisPerdu> {
    override fun compare(a: AvisPerdu, b: AvisPerdu): Int {
        val primaryResult = primary.compare(a, b)
        return if (primaryResult == 0) {
            // compareValues puts a null cle before any non-null one, so null keys are allowed
            // here.
            compareValues(a.cle, b.cle)
        } else {
            primaryResult
        }
    }
}
