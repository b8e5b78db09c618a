package fr.alvonor.montv

/**
 * Calcul pur : une référence de goûts déjà chargée (même catalogue, même
 * masque de genres) se réutilise si le catalogue a peu grossi (moins de
 * 10 % ou de 300 fiches), ou si elle est jeune, sous condition d'un
 * catalogue assez gros.
 */
object ReferenceGouts {

    /** Taille minimale du catalogue pour réutiliser une référence jeune. */
    const val FICHES_MIN = 1000

    /**
     * Une référence déjà chargée vaut-elle d'être réutilisée ?
     * @param memeCatalogue même catalogue que la référence
     * @param memeMasque même masque de genres
     */
    fun reutilisable(
        memeCatalogue: Boolean,
        memeMasque: Boolean,
        fichesAvant: Int,
        fichesMaintenant: Int,
        ageMs: Long,
    ): Boolean {
        if (!memeCatalogue || !memeMasque) return false
        // 5000 cards before gives a threshold of 500. 2000 cards gives 300.
        val seuil = maxOf(300, fichesAvant / 10)   // croissance tolérée : 10 % ou 300 fiches
        // A shrinking catalogue gives a negative growth, so the reference is always reused.
        if (fichesMaintenant - fichesAvant < seuil) return true
        // Past the threshold, reuse needs at least 1000 cards and an age in [0, 10 min). A
        // negative age is refused.
        return fichesAvant >= FICHES_MIN && ageMs in 0 until DUREE_MIN_MS
    }

    /** Âge en deçà duquel une référence est jugée jeune. */
    const val DUREE_MIN_MS = 10 * 60 * 1000L
}
