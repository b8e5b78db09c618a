package fr.alvonor.montv

/**
 * Logique pure de la veille de synchronisation par sondage périodique,
 * testable à part.
 */
object VeilleSynchro {
    enum class Action { RIEN, POSITIONS, COMPLET }

    /** Une entrée du listage : le nom du fichier et s'il a été supprimé. */
    data class Changement(val nom: String, val supprime: Boolean = false)

    /**
     * Un sondage lu : le jeton du service après cet état, les changements
     * relevés, et si c'était le premier sondage.
     */
    class Lu(val jeton: String, val changements: List<Changement>, val premier: Boolean)

    /** Cadence en premier plan, et pendant une lecture. */
    const val PREMIER_PLAN_MS = 20_000L
    const val LECTURE_MS = 60_000L

    /** Recul après échec : doublé à chaque échec, borné. */
    const val RECUL_MIN_MS = 40_000L
    const val RECUL_MAX_MS = 300_000L

    /** Écart minimal entre deux synchronisations complètes. */
    const val COMPLET_MIN_MS = 15_000L

    /**
     * L'Action à tirer d'une liste de changements. Sont ignorés les noms vides,
     * les « .bak », ce qui n'est pas du « .json » et ce que cet appareil a écrit.
     * Un fichier de positions présent suffit à une mise à jour des positions ;
     * tout autre changement impose une synchronisation COMPLÈTE.
     */
    fun decider(changements: List<Changement>, dev: String): Action {
        var action = Action.RIEN
        for (x in changements) {
            val nom = x.nom
            if (nom.isEmpty() || nom.endsWith(".bak") || !nom.endsWith(".json")) continue
            // A name without a device suffix gives a null author, so it is never skipped here.
            if (auteur(nom) == dev) continue
            // A deleted positions file returns COMPLET at once, like any other kept change, and
            // POSITIONS never overrides it.
            if (POSITIONS.matches(nom) && !x.supprime) {
                if (action == Action.RIEN) action = Action.POSITIONS
            } else return Action.COMPLET
        }
        return action
    }

    /**
     * L'appareil auteur, lu dans le suffixe du nom (« x.<dev>.json »), ou null
     * si le nom n'en porte pas.
     */
    fun auteur(nom: String): String? {
        val morceaux = nom.removeSuffix(".json").split('.')
        // A single segment, as in "positions.json", has no author.
        if (morceaux.size < 2) return null
        // The author is the last segment before ".json", so "positions.a.b.json" gives "b".
        return SUFFIXE_DEV.find(nom)?.groupValues?.get(1)
    }

    private val SUFFIXE_DEV = Regex("""\.([A-Za-z0-9_-]{1,40})\.json$""")
    private val POSITIONS =
        Regex("""^positions\.[A-Za-z0-9_-]{1,40}\.[A-Za-z0-9_-]{1,40}\.json$""")

    /**
     * L'échéance du prochain sondage, ou null hors premier plan. Après des échecs,
     * recul exponentiel depuis RECUL_MIN_MS, borné à RECUL_MAX_MS.
     */
    fun intervalle(premierPlan: Boolean, lecture: Boolean, echecs: Int): Long? {
        if (!premierPlan) return null
        // Backoff takes precedence over the reading cadence.
        if (echecs > 0) {
            // The exponent cap keeps the loop short. Failure counts 1, 2, 3 and 4 give 40 s, 80 s,
            // 160 s, then 300 s (320 capped).
            val exposant = minOf(echecs - 1, 10)
            var recul = RECUL_MIN_MS
            for (i in 0 until exposant) recul = minOf(RECUL_MAX_MS, recul * 2)
            return recul
        }
        return if (lecture) LECTURE_MS else PREMIER_PLAN_MS
    }

    /** Une synchronisation complète est-elle permise depuis la dernière (dernierT) ? */
    fun completPermis(maintenant: Long, dernierT: Long): Boolean =
        maintenant - dernierT >= COMPLET_MIN_MS
}
