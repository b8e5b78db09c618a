package fr.alvonor.montv

/**
 * Ignore un événement survenu dans la fenêtre qui suit une demande
 * de l'accueil d'origine.
 *
 * Objet pur, sans dépendance Android.
 */
object RegleStockDemande {
    /** Fenêtre après la demande, en millisecondes. */
    const val FENETRE_MS = 3_000L

    /**
     * A demandeAt of 0 means no request. With demandeAt 10,000, events are ignored up to now =
     * 13,000 inclusive; a now earlier than demandeAt is not ignored.
     */
    fun ignorer(now: Long, demandeAt: Long): Boolean = demandeAt > 0 && now - demandeAt in 0..FENETRE_MS
}
