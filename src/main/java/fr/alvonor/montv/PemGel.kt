package fr.alvonor.montv

/**
 * Détection de gel du PEM à partir de l'âge du dernier battement.
 * Pure (pas d'Android) — testable.
 *
 * Au-delà de 2 s une trace est émise, au-delà de 5 s un gel ; sous 1,5 s
 * on émet la fin du gel ou la récupération.
 */
class PemGel {
    enum class Evt { TRACE, GEL, FIN_GEL, RECUPERE }

    var enGel = false
        private set
    var traceEcrite = false
        private set
    /** Horodatage de battement du début du gel courant. */
    var debutMs = 0L
        private set

    /**
     * Mesure l'âge du dernier battement et déclenche les seuils.
     * Retourne les événements à émettre.
     */
    fun mesurer(ageBattementMs: Long, battementMs: Long): List<Evt> {
        val evts = mutableListOf<Evt>()
        // The trace is emitted once and stays set until recovery, end of gel or terminer.
        if (ageBattementMs > 2000L && !traceEcrite) {
            traceEcrite = true
            evts += Evt.TRACE
        }
        // While already in gel, further ages above 5 s emit nothing. Example: a jump from 1 000 to
        // 6 000 in one measure yields only GEL.
        if (!enGel && ageBattementMs > 5000L) {
            enGel = true
            debutMs = battementMs
            // Le gel remplace une trace émise au même battement.
            evts.remove(Evt.TRACE)
            evts += Evt.GEL
        } else if (enGel && ageBattementMs < 1500L) {
            enGel = false
            traceEcrite = false
            evts += Evt.FIN_GEL
        } else if (!enGel && traceEcrite && ageBattementMs < 1500L) {
            traceEcrite = false
            evts += Evt.RECUPERE
        }
        return evts
    }

    /**
     * Fin de session : s'il y avait une trace, on renvoie `recupere`, ou
     * `fin_gel` si un gel était en cours ; sinon null.
     */
    fun terminer(): Evt? {
        val etait = traceEcrite
        traceEcrite = false
        val r = if (!etait) null else if (enGel) Evt.FIN_GEL else Evt.RECUPERE
        enGel = false
        return r
    }
}
