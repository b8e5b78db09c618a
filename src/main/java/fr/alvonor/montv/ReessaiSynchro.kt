package fr.alvonor.montv

import kotlin.math.max

/**
 * Calcul pur de la cadence des réessais de synchro après une erreur :
 *
 *   cadence = min(30 min, max(2 min, cadence précédente) × 2)
 */
object ReessaiSynchro {

    /** Plancher appliqué à la cadence précédente. */
    const val MIN_MS = 2 * 60 * 1000L

    /** Plafond de la cadence. */
    const val MAX_MS = 30 * 60 * 1000L

    /**
     * Cadence à adopter après un échec, sachant la cadence précédente.
     */
    fun suivant(actuel: Long): Long =
        (max(MIN_MS, actuel) * 2).coerceAtMost(MAX_MS)
}
