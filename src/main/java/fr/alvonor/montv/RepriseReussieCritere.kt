package fr.alvonor.montv

/**
 * Vrai si l'horodatage donne remonte a au moins 10 minutes avant [maintenant].
 */
internal class RepriseReussieCritere(private val maintenant: Long) : (Long) -> Boolean {
    override fun invoke(horodatage: Long): Boolean {
        // 10 min = 600000 ms; exactly that gap already returns true.
        val debutRevivable = 10 * 60 * 1000L
        return maintenant - horodatage >= debutRevivable
    }
}
