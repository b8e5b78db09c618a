package fr.alvonor.montv

import android.os.Build
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

object PemRegles {
    /** Période du battement du principal. */
    const val PERIODE_BATTEMENT_MS = 1000L

    /** Principal sans battement depuis plus de ce délai = occupé. */
    const val SEUIL_OCCUPE_MS = 3000L

    /** Profil normal : 1280 px, 2,5 Mbit/s, 30 images par seconde. */
    val NORMAL = Profil(coteMax = 1280, debit = 2_500_000, debitFixe = 300_000, ips = 30, nom = "normal")

    /** Profil réduit, pour les appareils à peu de RAM. */
    val REDUIT = Profil(coteMax = 960, debit = 1_200_000, debitFixe = 200_000, ips = 15, nom = "reduit")

    /** RAM totale (Mo) au-dessous de laquelle le profil réduit s'applique. */
    const val SEUIL_RAM_REDUIT_MO = 1536L

    /**
     * Profil réduit si l'appareil signale peu de RAM ou si sa RAM totale
     * connue est sous le seuil ; profil normal sinon.
     */
    fun profil(ramTotaleMo: Long, peuDeRam: Boolean): Profil =
        if (peuDeRam || (ramTotaleMo in 1..<SEUIL_RAM_REDUIT_MO)) REDUIT else NORMAL

    /**
     * Échelle appliquée à un écran pour entrer dans la boîte du
     * profil. ≤ 1 : jamais d'agrandissement.
     */
    fun echelle(largeurEcran: Int, hauteurEcran: Int, p: Profil): Double =
        min(1.0, p.coteMax.toDouble() / max(max(largeurEcran, 2), max(hauteurEcran, 2)))

    /** Dimensions encodeur, arrondies au multiple de 16 inférieur. */
    fun dimensions(largeurEcran: Int, hauteurEcran: Int, p: Profil): Pair<Int, Int> {
        // Both sides are raised to at least 2 px before scaling, so a zero or negative size cannot
        // divide by zero. A side that ends up under 16 px comes out as 0.
        val e = echelle(max(largeurEcran, 2), max(hauteurEcran, 2), p)
        // Truncation then integer division rounds down to a multiple of 16. Example: 1920×1080
        // with REDUIT gives a scale of 0.5, so 960×540, which becomes 960×528.
        val l = (max(largeurEcran, 2) * e).toInt() / 16 * 16
        val h = (max(hauteurEcran, 2) * e).toInt() / 16 * 16
        return l to h
    }

    /** Limites du niveau H.264 3.1 : 3 600 macroblocs par trame,
     * 108 000 par seconde. */
    fun niveau31Respecte(largeur: Int, hauteur: Int, ips: Int): Boolean {
        // Each side is rounded up to whole 16-px macroblocks. Example: 1280×720 gives 80×45 = 3600
        // blocks, and at 30 fps that is 108 000, exactly at both limits.
        val mb = (largeur + 15) / 16 * ((hauteur + 15) / 16)
        return mb <= 3600 && mb.toLong() * ips <= 108_000
    }

    /** Refuse une commande reçue quand le principal est occupé. */
    fun refuserCommande(ageBattementMs: Long): Boolean = principalOccupe(ageBattementMs)

    /** Le lecteur peut être demandé tant que le principal n'est pas occupé. */
    fun lecteurDemandable(ageBattementMs: Long): Boolean = !principalOccupe(ageBattementMs)

    /** Budget du journal selon le profil. */
    fun budgetJournal(p: Profil): Pair<Int, Int> =
        if (p === REDUIT) 500 to 400 else 2000 to 2000

    /** Codes d'anomalie à traiter d'urgence. */
    fun anomalieUrgente(code: String): Boolean = code == "ecran-fige" ||
        code.startsWith("gel") ||
        code.startsWith("fin-session") ||
        code.startsWith("pem-")

    /** Libellés des codes de capture. */
    val CAPTURE_MESSAGES: Map<String, String> = mapOf(
        "refusee_web" to "capture refusée à l'aide web",
        "pas_de_session" to "pas de session acceptée",
        "non_prise_en_charge" to "capture non prise en charge avant Android 11",
        "service_absent" to "capture impossible : service d'accessibilité « LBC TV : prise en main » non activé",
        "capture_non_autorisee" to "capture impossible : capacité de capture inactive (désactiver puis réactiver « LBC TV : prise en main » dans Accessibilité)",
        "voyant_absent" to "capture refusée : le voyant rouge n'est pas affiché",
        "trop_rapide" to "capture refusée : une capture toutes les 3 s au plus",
        "capture_en_cours" to "capture refusée : une capture est déjà en cours",
        "trop_de_captures" to "capture refusée : 60 captures par session au plus",
        "mot_de_passe_focalise" to "capture refusée : un champ de mot de passe est sélectionné",
        "masquage_incomplet" to "capture refusée : écran trop complexe pour masquer à coup sûr les mots de passe",
        "fenetre_securisee" to "fenêtre protégée par l'application (image non disponible)",
        "delai" to "délai dépassé",
        "memoire" to "mémoire insuffisante pour la capture",
        "trop_gros" to "image trop lourde même réduite",
        "erreur" to "erreur de capture"
    )

    /**
     * An unknown code is returned unchanged rather than dropped.
     */
    fun captureMessage(code: String): String = CAPTURE_MESSAGES[code] ?: code

    /** Premier motif de refus de capture, ou null si la capture est permise. */
    fun refusCapture(
        roleWeb: Boolean,
        sessionAcceptee: Boolean,
        sdk: Int,
        serviceActif: Boolean,
        voyantAffiche: Boolean
    ): String? =
        if (roleWeb) "refusee_web"
        else if (!sessionAcceptee) "pas_de_session"
        else if (sdk < Build.VERSION_CODES.R) "non_prise_en_charge"
        else if (!serviceActif) "service_absent"
        else if (!voyantAffiche) "voyant_absent"
        else null

    const val CAPTURE_LARGEUR_MIN = 480
    const val CAPTURE_LARGEUR_DEFAUT = 960
    const val CAPTURE_LARGEUR_MAX = 1280
    const val CAPTURE_QUALITE_MIN = 30
    const val CAPTURE_QUALITE_DEFAUT = 60
    const val CAPTURE_QUALITE_MAX = 80
    /** Capture possible à partir d'Android 11. */
    const val CAPTURE_SDK_MIN = Build.VERSION_CODES.R
    /** Taille maximale d'une capture JPEG, en octets. */
    const val CAPTURE_MAX_OCTETS = 150_000
    const val CAPTURE_INTERVALLE_MS = 3_000L
    const val CAPTURE_MAX_SESSION = 60
    /** Délai accordé à une capture. */
    const val CAPTURE_DELAI_MS = 6_000L

    /** Largeur demandée, bornée ; largeur par défaut si absente. */
    fun largeurCapture(demandee: Int): Int =
        if (demandee <= 0) CAPTURE_LARGEUR_DEFAUT else demandee.coerceIn(CAPTURE_LARGEUR_MIN, CAPTURE_LARGEUR_MAX)

    fun qualiteCapture(demandee: Int): Int =
        if (demandee <= 0) CAPTURE_QUALITE_DEFAUT else demandee.coerceIn(CAPTURE_QUALITE_MIN, CAPTURE_QUALITE_MAX)

    /**
     * Sizes are not rounded to 16 here and are never scaled up. Example: 1920×1080 with a side of
     * 960 gives a factor of 0.5, so 960×540. Each side stays at least 1.
     */
    fun dimensionsCapture(largeur: Int, hauteur: Int, coteMax: Int): Pair<Int, Int> {
        val l = max(largeur, 1)
        val h = max(hauteur, 1)
        val grand = max(l, h)
        if (coteMax >= grand) return l to h
        val coef = coteMax.toDouble() / grand.toDouble()
        return max(1, (l * coef).roundToInt()) to max(1, (h * coef).roundToInt())
    }

    /** Qualité suivante : dix de moins, sans descendre sous 30 ; null une fois au minimum. */
    fun qualiteSuivante(q: Int): Int? {
        // Example: 75 steps to 65, 55, 45, 35, then 30, then null.
        if (q <= CAPTURE_QUALITE_MIN) return null
        val prochaine = q - 10
        return if (prochaine < CAPTURE_QUALITE_MIN) CAPTURE_QUALITE_MIN else prochaine
    }

    class CaptureJpeg(val octets: ByteArray, val cote: Int, val qualite: Int)

    /**
     * Réduit le côté puis la qualité jusqu'à ce que l'image encodée tienne
     * sous le plafond ; null si l'encodage échoue ou si rien ne tient.
     */
    fun ajusterJpeg(
        coteDemande: Int,
        qualiteDemandee: Int,
        plafond: Int,
        encoder: (Int, Int) -> ByteArray?
    ): CaptureJpeg? {
        /**
         * The sides only ever decrease. 960 gives [960, 720, 480], 600 gives [600, 480], and 480
         * gives only [480].
         */
        val cotes = buildList {
            add(coteDemande)
            intArrayOf(720, 480).forEach { c -> if (c < last()) add(c) }
        }
        var premiere = true
        for (coteEssai in cotes) {
            // Only the first side starts at the requested quality. Smaller sides start at 50 at
            // most, so 60 tries 60, 50, 40, 30 and then 50, 40, 30.
            val qualites = if (premiere) generateSequence(qualiteDemandee) { qualiteSuivante(it) }
                else generateSequence(minOf(qualiteDemandee, 50)) { qualiteSuivante(it) }
            for (qualite in qualites) {
                // A single encoder failure ends the whole search with null.
                val octets = encoder(coteEssai, qualite) ?: return null
                if (octets.size <= plafond) return CaptureJpeg(octets, coteEssai, qualite)
            }
            premiere = false
        }
        return null
    }

    /**
     * A single quota for the whole process, shared by every caller of this object.
     */
    val quotaCapture = CaptureQuota()

    /** Encodeur logiciel (non accéléré) : préfixes omx.google., c2.android.,
     * c2.google. ou segment .sw. dans le nom.
     */
    fun encodeurLogiciel(nom: String): Boolean {
        // Lowercasing makes the prefix and segment tests ignore case.
        val n = nom.lowercase()
        return n.startsWith("omx.google.") || n.startsWith("c2.android.")
            || n.startsWith("c2.google.") || n.contains(".sw.")
    }

    // Budget de la file : plus large pour un processus 64 bits avec au moins 2 Go de RAM.
    fun budgetFile(ramTotaleMo: Long, processus64: Boolean): Int =
        if (processus64 && ramTotaleMo >= 2048) 1_500_000 else 614_400

    // Une capture au plus toutes les trois secondes.
    fun captureAutorisee(derniereMs: Long, maintenantMs: Long): Boolean =
        derniereMs <= 0L || (maintenantMs >= derniereMs &&
            maintenantMs - derniereMs >= CAPTURE_INTERVALLE_MS)

    /**
     * Unlike captureAutorisee, a clock that has gone back before the last request lets the request
     * through, so it cannot stay blocked.
     */
    fun cleAutorisee(derniereDemandeMs: Long, maintenantMs: Long): Boolean =
        derniereDemandeMs <= 0L || maintenantMs < derniereDemandeMs ||
            maintenantMs - derniereDemandeMs >= 500L

    // Passage au palier inférieur : retard, RAM basse, pertes ou opération codec trop lente.
    fun palier(
        retardMaxMs: Long,
        ramBasse: Boolean,
        pertesNouvelles: Int,
        opCodecMs: Long
    ): Boolean =
        retardMaxMs > 3000L || ramBasse || pertesNouvelles > 0 || opCodecMs > 1000L

    fun principalOccupe(ageBattementMs: Long): Boolean = ageBattementMs > SEUIL_OCCUPE_MS

    /** Refuse une nouvelle session pendant les 15 s qui suivent le début d'une libération. */
    fun refuserNouvelleSession(liberationEnCours: Boolean, depuisMs: Long, maintenantMs: Long): Boolean =
        liberationEnCours && maintenantMs >= depuisMs && maintenantMs - depuisMs < 15000L

    data class Profil(
        val coteMax: Int,
        val debit: Int,
        val debitFixe: Int,
        val ips: Int,
        val nom: String
    )

    class CaptureQuota(
        private val max: Int = CAPTURE_MAX_SESSION
    ) {
        /**
         * 0 means no capture yet. captureAutorisee lets the first one through at any time.
         */
        private var derniere = 0L
        private var nombre = 0
        private var enCours = false
        /**
         * Bumped on every reset, so tickets issued before a reset go stale.
         */
        private var generation = 1

        class Billet(val refus: String?, val generation: Int)

        /**
         * Réserve une capture : une seule à la fois, un nombre borné par
         * session et un intervalle minimal entre deux captures.
         */
        @Synchronized
        fun reserver(maintenantMs: Long): Billet {
            if (enCours) return Billet("capture_en_cours", generation)
            if (nombre >= max) return Billet("trop_de_captures", generation)
            /**
             * The checks run in this order, so a capture in progress is reported before the count
             * or the interval.
             */
            if (!captureAutorisee(derniere, maintenantMs)) return Billet("trop_rapide", generation)
            enCours = true
            /**
             * If the clock goes back before this value, captureAutorisee refuses until it catches
             * up.
             */
            derniere = maintenantMs
            nombre += 1
            return Billet(null, generation)
        }

        @Synchronized
        fun terminer(b: Billet) {
            // A ticket from before a reset leaves the flag of the new session alone.
            if (b.generation == generation) enCours = false
        }

        /**
         * Lets the caller drop a result that belongs to an earlier session.
         */
        @Synchronized
        fun valide(b: Billet): Boolean = b.generation == generation

        @Synchronized
        fun reinitialiser() {
            derniere = 0L
            nombre = 0
            enCours = false
            generation += 1
        }

        @Synchronized
        fun total(): Int = nombre
    }
}
