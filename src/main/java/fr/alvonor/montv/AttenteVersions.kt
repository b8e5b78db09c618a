package fr.alvonor.montv

/**
 * Suit le décodage encore en attente d'une source (par sa clé) et protège des courses par un jeton :
 * chaque nouvelle demande invalide les précédentes.
 */
class AttenteVersions {
    @Volatile private var enAttente: String? = null
    @Volatile private var jeton = 0

    /**
     * Renvoie null si [cle] est déjà en attente ; sinon efface l'attente et renvoie un nouveau jeton,
     * à passer à [attendre] et [fin].
     */
    @Synchronized
    fun demande(cle: String): Int? {
        // A repeat request for the key already pending is refused, so no second decode starts.
        if (cle == enAttente) return null
        enAttente = null
        // Incrementing makes every earlier token stale. Their attendre and fin calls then change
        // nothing, and fin returns false.
        return ++jeton
    }

    /**
     * Marque [cle] en attente, seulement si [j] est encore le jeton courant.
     */
    @Synchronized
    fun attendre(cle: String, j: Int) {
        if (j == jeton) enAttente = cle
    }

    /**
     * Retire l'attente de [cle] si [j] est le jeton courant.
     * @return vrai seulement si le jeton est courant, l'appli visible et aucune lecture en cours.
     */
    @Synchronized
    fun fin(
        cle: String,
        j: Int,
        appliVisible: Boolean,
        lectureEnCours: Boolean,
    ): Boolean {
        val fraiche = j == jeton
        // Un jeton périmé ne retire pas l'attente d'une demande plus récente.
        if (fraiche && enAttente == cle) enAttente = null
        return fraiche && appliVisible && !lectureEnCours
    }
}
