package fr.alvonor.montv

/**
 * Annulation coopérative d'une attente ou d'un échange réseau : le bouton Annuler la pose,
 * les boucles la consultent entre deux étapes.
 */
interface Annulation {
    fun annulee(): Boolean

    /** Lance SyncErreur(ANNULE) si l'annulation est posée. */
    @Throws(SyncErreur::class)
    fun verifier() {
        if (annulee()) throw SyncErreur(Genre.ANNULE, "annule")
    }

    companion object {
        /** Jamais annulée. */
        val AUCUNE: Annulation = object : Annulation {
            override fun annulee(): Boolean = false
        }
    }
}
