package fr.alvonor.montv

/** Calcul du nombre de versions audio à jouer pour un sondage. */
object SondageAudio {
    /**
     * 0 si rien n'est demandé, si [ouvrir] est faux ou si max == 1 ; sinon min(demandees, rafale(places)+1)
     * quand l'état est LIBRE, et min(demandees, 1) dans les autres états.
     */
    fun versions(ouvrir: Boolean, etat: SondeLigne.Etat, max: Int?, places: Int, demandees: Int): Int {
        // Only max == 1 blocks playback; a null max does not.
        if (demandees <= 0 || !ouvrir || max == 1) return 0
        val rafale = if (etat == SondeLigne.Etat.LIBRE) SondeLigne.rafale(places) else 0
        // Outside LIBRE the burst is 0, so at most one version plays.
        return minOf(demandees, rafale + 1)
    }
}
