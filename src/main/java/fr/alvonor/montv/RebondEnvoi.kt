package fr.alvonor.montv

import kotlin.math.max
import kotlin.math.min

/**
 * Fenêtre de regroupement avant envoi : on attend [CALME_MS] de calme, mais jamais plus de
 * [MAX_MS] après le premier changement en attente.
 */
object RebondEnvoi {
    const val CALME_MS = 8_000L
    const val MAX_MS = 30_000L

    /** Délai avant la prochaine vérification, sachant que le premier changement en attente
     *  remonte à [premierT] — [CALME_MS] si rien n'est en attente. */
    fun delai(maintenant: Long, premierT: Long): Long {
        if (premierT <= 0L) return CALME_MS
        // Example: first change at 0, now 25000 gives min(8000, 5000) = 5000; past 30000 it gives
        // 0, so sending is due now.
        return max(0L, min(CALME_MS, premierT + MAX_MS - maintenant))
    }
}
