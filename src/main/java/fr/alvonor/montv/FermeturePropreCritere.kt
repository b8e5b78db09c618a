package fr.alvonor.montv

/**
 * Vrai si l'horodatage donne remonte a au moins 8 minutes avant [maintenant].
 */
internal class FermeturePropreCritere(private val maintenant: Long) : (Long) -> Boolean {
    override fun invoke(horodatage: Long): Boolean {
        val dureeMinimumSessionSignificative = 8 * 60 * 1000L
        // Exactly 480000 ms counts as significant; a later timestamp returns false.
        return maintenant - horodatage >= dureeMinimumSessionSignificative
    }
}
