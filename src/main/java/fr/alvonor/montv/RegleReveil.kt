package fr.alvonor.montv

/**
 * Distingue un vrai réveil de l'écran : `SCREEN_ON` après une extinction
 * d'au moins EXTINCTION_MINI_MS.
 */
object RegleReveil {
    /** Durée minimale d'extinction pour qu'un allumage compte comme un réveil. */
    const val EXTINCTION_MINI_MS = 10_000L

    fun estReveil(
        action: String,
        eteintDepuis: Long,
        now: Long,
    ): Boolean {
        if (action != android.content.Intent.ACTION_SCREEN_ON) return false
        // A switch-off time of 0 or below never counts as a wake-up.
        if (eteintDepuis <= 0) return false
        // Off at 50,000 and on at 59,999 is 9,999 ms, which is not a wake-up.
        return now - eteintDepuis >= EXTINCTION_MINI_MS
    }
}
