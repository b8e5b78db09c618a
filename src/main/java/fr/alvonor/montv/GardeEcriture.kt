package fr.alvonor.montv

/**
 * Garde-fou d'écriture : une écriture commencée par [debut] et non terminée par [fin] depuis
 * plus de [seuilMs] est considérée bloquée, et n'est signalée qu'une fois.
 *
 * L'horloge est fournie, ce qui rend le compteur testable.
 */
class GardeEcriture(
    private val horloge: () -> Long,
    val seuilMs: Long = 8_000L,
) {
    @Volatile
    private var depuis = AUCUN
    @Volatile
    private var signale = false

    fun debut() { depuis = horloge() }

    fun fin() {
        depuis = AUCUN
        // Clearing signale lets the next blocked write be reported again.
        signale = false
    }

    fun bloqueeDepuisMs(): Long {
        val d = depuis
        // Clamped to 0 in case the clock goes backwards.
        return if (d == AUCUN) 0L else (horloge() - d).coerceAtLeast(0L)
    }

    /**
     * Strictly greater, so a write lasting exactly seuilMs does not count as blocked.
     */
    fun bloquee(): Boolean = bloqueeDepuisMs() > seuilMs

    /**
     * Vrai une seule fois par écriture bloquée (au premier dépassement).
     */
    fun aSignaler(): Boolean {
        if (bloquee() && !signale) {
            signale = true
            return true
        }
        return false
    }

    private companion object {
        /**
         * This sentinel means no write is in progress.
         */
        const val AUCUN = Long.MIN_VALUE
    }
}
