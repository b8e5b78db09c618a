/*
 * Computes how long a caller must wait before the next send, keeping the largest of the cadence,
 * backoff and hourly-cap waits. Callers ask delai, then record each attempt with noterTentative
 * and its outcome with noterEchec or noterSucces.
 */
package fr.alvonor.montv

/** Limite la cadence des envois : délai minimal entre deux envois, recul
 *  exponentiel après des échecs, et plafond d'envois par fenêtre glissante. */
class LimiteEnvoi(
    private val periodiqueMs: Long = 45_000L,
    private val urgentMs: Long = 4_000L,
    private val maxParHeure: Int = 240,
    private val fenetreMs: Long = 3_600_000L,
) {
    private val envois = ArrayDeque<Long>()
    private var dernier = 0L
    private var echecs = 0
    private companion object {
        const val RECUL_MIN_MS = 120_000L
        const val RECUL_MAX_MS = 1_800_000L
    }

    @Synchronized
    fun delai(maintenant: Long, urgent: Boolean): Long {
        while (envois.isNotEmpty() && maintenant - envois.first() >= fenetreMs) envois.removeFirst()
        val cadence = if (urgent) urgentMs else periodiqueMs
        // dernier at 0 means nothing was sent yet, so there is no wait.
        var proch = if (dernier > 0) maxOf(0L, dernier + cadence - maintenant) else 0L
        if (echecs > 0 && dernier > 0) {
            // Backoff doubles per failure: 1 failure gives 120000, 3 give 480000, and from 5 on
            // the shift stops at 4, giving 1920000, clamped to 1800000.
            val r = (RECUL_MIN_MS shl minOf(echecs - 1, 4)).coerceAtMost(RECUL_MAX_MS)
            proch = maxOf(proch, dernier + r - maintenant)
        }
        // When the window is full, wait until its oldest send leaves it.
        if (envois.size >= maxParHeure) proch = maxOf(proch, envois.first() + fenetreMs - maintenant)
        return maxOf(0L, proch)
    }

    @Synchronized fun noterTentative(maintenant: Long) {
        dernier = maintenant; envois.addLast(maintenant)
    }
    @Synchronized fun noterEchec() { echecs++ }
    @Synchronized fun noterSucces() { echecs = 0 }

    /** Nombre d'échecs consécutifs depuis le dernier succès. */
    @Synchronized
    fun echecsConsecutifs(): Int = echecs
}
