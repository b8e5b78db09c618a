package fr.alvonor.montv

/**
 * Règles pures des sondes de langue : décident, avant et après le contrôle de la ligne du fournisseur, si un flux
 * peut être ouvert en arrière-plan, et sinon pour quelle raison et dans combien de temps revérifier.
 */
object SondeLangueRegles {

    /** Attente avant un nouveau contrôle quand l'abonnement a une seule connexion ou un nombre de connexions inconnu. */
    const val ATTENTE_UNE_CONNEXION_MS = 60 * 60_000L
    /** Pause minimale quand la ligne est tenue par un autre appareil. */
    const val PAUSE_OCCUPEE_MS = 5 * 60_000L
    /** Attente tant qu'un lecteur est actif sur cet appareil. */
    const val ATTENTE_LECTEUR_MS = 10_000L
    /** Repli après un premier échec d'ouverture, doublé à chaque échec suivant. */
    const val REPLI_BASE_MS = 5 * 60_000L
    /** Plafond du repli. */
    const val REPLI_MAX_MS = 60 * 60_000L

    /** Raison d'une décision : PERMISE quand l'ouverture est permise, sinon ce qui la retient. */
    enum class Raison { PERMISE, LECTEUR, UNE_CONNEXION, CONNEXIONS_INCONNUES, LIGNE_OCCUPEE, LIGNE_AMBIGUE, ETAT_ILLISIBLE, REPLI }
    class Decision(val ouvrir: Boolean, val raison: Raison, val attenteMs: Long)

    /** Le filtre AVANT le contrôle : verdict tranché quand il peut l'être sans relire la ligne, sinon null → contrôle. */
    fun avantControle(lecteurActif: Boolean, maxConnu: Int?, msDepuisControle: Long, resteRepliMs: Long, dejaControle: Boolean = false): Decision? = when {
        lecteurActif -> Decision(false, Raison.LECTEUR, ATTENTE_LECTEUR_MS)
        resteRepliMs > 0L -> Decision(false, Raison.REPLI, resteRepliMs)
        /**
         * Remaining wait before the next check, not a fresh hour: checked 20 min ago gives 40 min.
         */
        maxConnu == 1 && msDepuisControle < ATTENTE_UNE_CONNEXION_MS -> Decision(false, Raison.UNE_CONNEXION, ATTENTE_UNE_CONNEXION_MS - msDepuisControle)
        /**
         * Without dejaControle, a list never checked (no max, no timestamp) would be blocked
         * before its first check.
         */
        dejaControle && maxConnu == null && msDepuisControle < ATTENTE_UNE_CONNEXION_MS ->
            Decision(false, Raison.CONNEXIONS_INCONNUES, ATTENTE_UNE_CONNEXION_MS - msDepuisControle)
        else -> null
    }

    /** La décision une fois la ligne du fournisseur lue. */
    fun apresControle(
        lecteurActif: Boolean,
        etat: SondeLigne.Etat,
        max: Int?,
        repondu: Boolean,
        ouvrirSelonLigne: Boolean,
        attenteLigneMs: Long,
    ): Decision = when {
        lecteurActif -> Decision(false, Raison.LECTEUR, ATTENTE_LECTEUR_MS)
        // Placed before the unknown-count rule so an occupied line without an answer still reports
        // LIGNE_OCCUPEE and waits at least five minutes.
        etat == SondeLigne.Etat.OCCUPEE && !repondu -> Decision(false, Raison.LIGNE_OCCUPEE, maxOf(attenteLigneMs, PAUSE_OCCUPEE_MS))
        // Checked before max == 1 so a count that was not read is never treated as known.
        !repondu || max == null -> Decision(false, Raison.CONNEXIONS_INCONNUES, ATTENTE_UNE_CONNEXION_MS)
        max == 1 -> Decision(false, Raison.UNE_CONNEXION, ATTENTE_UNE_CONNEXION_MS)
        etat == SondeLigne.Etat.OCCUPEE -> Decision(false, Raison.LIGNE_OCCUPEE, maxOf(attenteLigneMs, PAUSE_OCCUPEE_MS))
        etat == SondeLigne.Etat.AMBIGUE -> Decision(false, Raison.LIGNE_AMBIGUE, maxOf(attenteLigneMs, SondeLigne.GHOST_MS))
        etat == SondeLigne.Etat.LIBRE && ouvrirSelonLigne -> Decision(true, Raison.PERMISE, 0L)
        else -> Decision(false, Raison.ETAT_ILLISIBLE, maxOf(attenteLigneMs, 60_000L))
    }

    /** Le [max] à mémoriser : lu (ramené à 0 s'il est négatif) quand le fournisseur a répondu, sinon null. */
    fun maxLu(repondu: Boolean, max: Int?): Int? = if (repondu && max != null) max.coerceAtLeast(0) else null

    /** Message de journal d'une décision, attente arrondie à la minute supérieure ; null quand il n'y a rien à dire. */
    fun journal(r: Raison, attenteMs: Long): String? {
        // Rounds up, so any positive wait shows at least 1 min: 1 ms gives 1, 60 000 ms gives 1,
        // 60 001 ms gives 2.
        val minutes = (attenteMs + 59_999L) / 60_000L
        return when (r) {
            Raison.PERMISE, Raison.LECTEUR -> null
            Raison.UNE_CONNEXION -> "analyses de fond suspendues : abonnement à une connexion (aucun flux ouvert en arrière-plan) ; langues annoncées par le titre et la catégorie utilisées ; nouveau contrôle dans $minutes min"
            Raison.CONNEXIONS_INCONNUES -> "analyses de fond suspendues : nombre de connexions de l'abonnement inconnu (prudence : aucun flux) ; langues annoncées utilisées ; nouveau contrôle dans $minutes min"
            Raison.LIGNE_OCCUPEE -> "analyses de fond en pause : ligne tenue par un autre appareil ; nouveau contrôle dans $minutes min"
            Raison.LIGNE_AMBIGUE -> "analyses de fond en pause : flux récent de cet appareil encore compté par le fournisseur ; nouveau contrôle dans $minutes min"
            Raison.ETAT_ILLISIBLE -> "analyses de fond en pause : état de la ligne illisible ; nouveau contrôle dans $minutes min"
            Raison.REPLI -> "analyses de fond en pause après un échec d'ouverture ; reprise dans $minutes min"
        }
    }

    /** Une rafale se poursuit tant qu'il reste des flux à ouvrir, sur la même liste, avant l'échéance. */
    fun poursuivreRafale(rafale: Int, maintenant: Long, jusqua: Long, memeListe: Boolean): Boolean =
        rafale > 0 && memeListe && maintenant < jusqua

    /** Les mesures de ligne appartiennent à leur liste : un contrôle d'une source voisine ne les efface pas. */
    class ControlesParListe<K : Any> {
        private class Releve(val max: Int?, val horodatage: Long)
        private val controles = HashMap<K, Releve>()
        fun noter(liste: K, repondu: Boolean, max: Int?, maintenant: Long) { controles[liste] = Releve(maxLu(repondu, max), maintenant) }
        fun avant(liste: K, lecteurActif: Boolean, maintenant: Long, resteRepliMs: Long): Decision? {
            val releve = controles[liste]
            // With no reading, Long.MAX_VALUE keeps both one-hour rules from firing, so the first
            // check always goes through.
            return avantControle(lecteurActif, releve?.max, if (releve == null) Long.MAX_VALUE else maintenant - releve.horodatage, resteRepliMs, dejaControle = releve != null)
        }
    }

    /** Repli exponentiel après les échecs d'ouverture ; une réussite le réarme. */
    class Repli(private val baseMs: Long = REPLI_BASE_MS, private val maxMs: Long = REPLI_MAX_MS) {
        private var echecs = 0
        private var jusqua = 0L

        @Synchronized fun echec(maintenant: Long): Long {
            // Waits go 5, 10, 20, 40, then 60 min at the cap; the shift stops at 5 so repeated
            // failures cannot overflow.
            val attente = minOf(maxMs, baseMs shl minOf(echecs, 5))
            echecs++
            jusqua = maintenant + attente
            return attente
        }

        @Synchronized fun succes() { echecs = 0; jusqua = 0L }
        /**
         * Never negative, so an expired wait matches the resteRepliMs > 0 test as 0.
         */
        @Synchronized fun reste(maintenant: Long): Long = (jusqua - maintenant).coerceAtLeast(0)
        @Synchronized fun nombre(): Int = echecs
    }
}
