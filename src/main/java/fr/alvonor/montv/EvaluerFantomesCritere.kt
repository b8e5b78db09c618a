package fr.alvonor.montv

/**
 * Vrai si l'horodatage donne remonte a au moins 8 minutes avant [maintenant].
 */
internal class EvaluerFantomesCritere(private val maintenant: Long) : (Long) -> Boolean {
    override fun invoke(horodatage: Long): Boolean {
        // 8 min = 480000 ms; a timestamp after maintenant gives false.
        val dureeFantomeSignificative = 8 * 60 * 1000L
        return maintenant - horodatage >= dureeFantomeSignificative
    }
}
