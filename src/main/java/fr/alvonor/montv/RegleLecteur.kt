package fr.alvonor.montv

/**
 * Décisions pures du lecteur.
 */
object RegleLecteur {
    /**
     * 30,000 ms, which is 30 s.
     */
    const val ARRET_FOND_MS = 30_000L

    /** Erreur après une « fin » sans durée connue, alors qu'une reprise réseau a déjà eu lieu. */
    fun erreurApresFinSansDuree(
        lenLecteur: Long,
        durAnnoncee: Long,
        causeCoupure: String,
        netRetries: Int,
    ): Boolean {
        // Any known length, or an end cause other than "fin", rules this error out.
        if (lenLecteur > 0L || durAnnoncee > 0L || causeCoupure != "fin") return false
        return netRetries >= 1
    }

    /**
     * Cible d'un saut : durée connue, on borne entre 0 et len - 1000 ms ;
     * durée inconnue (len = 0), on borne seulement à 0.
     */
    fun cibleSaut(
        posMs: Long,
        deltaMs: Long,
        len: Long,
    ): Long {
        val cible = posMs + deltaMs
        // Stops 1 s before the end: len 5,000, pos 4,500 and delta +30,000 give 4,000.
        // coerceAtLeast keeps the range valid when len is under 1,000 ms, where coerceIn would
        // throw; the target is then 0.
        return if (len > 0L) cible.coerceIn(0L, (len - 1000L).coerceAtLeast(0L)) else cible.coerceAtLeast(0L)
    }

    /** Différer au retour : en arrière-plan, sans diffusion VLC ni casting. */
    fun differerAuRetour(
        enArrierePlan: Boolean,
        diffusionVlc: Boolean,
        casting: Boolean,
    ): Boolean = enArrierePlan && !diffusionVlc && !casting

    /** Relancer le direct à la lecture s'il ne joue pas et que les reprises sont arrêtées ou qu'il a déjà joué. */
    fun directRelancerSurLecture(
        joue: Boolean,
        reprisesArretees: Boolean,
        aJoue: Boolean,
    ): Boolean = !joue && (reprisesArretees || aJoue)

    /** Une file vide se ferme. */
    fun fileVideFermer(nbEntrees: Int): Boolean = nbEntrees <= 0

    /**
     * Une fin signalée est-elle une coupure plutôt qu'une fin naturelle ?
     * - direct : jamais ;
     * - durée lecteur > 1 min : coupure si on est à plus de 20 s de la fin ;
     * - durée lecteur connue : coupure s'il y a eu des reprises réseau ;
     * - sans durée lecteur, avec reprises : coupure si rien n'a joué depuis le départ
     *   et que la durée annoncée est connue ou qu'il n'y a eu qu'une reprise ;
     * - sinon, s'il a joué : coupure si la durée annoncée est courte ou inconnue, ou
     *   si on est à plus de 20 s de sa fin.
     */
    fun finEstCoupure(
        direct: Boolean,
        lenLecteur: Long,
        durAnnoncee: Long,
        atSafe: Long,
        netRetries: Int,
        aJoue: Boolean,
        joueDepuisStart: Boolean,
    ): Boolean {
        if (direct) return false
        // With len 600,000, the end is a cut when atSafe is below 580,000.
        if (lenLecteur > 60_000L) return atSafe < lenLecteur - 20_000L
        // Lengths from 1 ms to 60 s depend only on network retries.
        if (lenLecteur > 0L) return netRetries > 0
        if (netRetries > 0) {
            // Having played since the start marks a real end, despite the retries.
            if (joueDepuisStart) return false

            // An unknown duration with two or more retries is treated as a natural end.
            return durAnnoncee > 0L || netRetries <= 1
        }
        if (!aJoue) return false

        // An announced duration of 60 s or less, including 0 (unknown), always counts as a cut
        // once something has played.
        return durAnnoncee <= 60_000L || atSafe < durAnnoncee - 20_000L
    }

    /** Une fin est un échec en direct, ou si le flux n'a jamais joué. */
    fun finEstEchec(
        direct: Boolean,
        aJoue: Boolean,
    ): Boolean = direct || !aJoue

    /** Enregistrer la position : sans saut initial, ou une fois la position du saut initial atteinte. */
    fun positionAEnregistrer(
        seekAfterStart: Long,
        posMs: Long,
    ): Boolean = seekAfterStart == 0L || (seekAfterStart > 0L && posMs >= seekAfterStart)

    /** Position de reprise au retour : le direct repart toujours de 0. */
    fun positionAuRetour(
        direct: Boolean,
        startMs: Long,
    ): Long = if (direct) 0L else startMs

    fun tamponCompteAdapt(
        pleineLecture: Boolean,
        reserveSeReconnecte: Boolean,
        coupureRelaisNonNotee: Boolean,
    ): Boolean = pleineLecture && !reserveSeReconnecte && !coupureRelaisNonNotee
}
