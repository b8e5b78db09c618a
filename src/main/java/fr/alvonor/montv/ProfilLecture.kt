package fr.alvonor.montv

/**
 * Mémoire de lecture de ce téléviseur : pour chaque classe de média
 * (vidéo ou audio), mémorise l'issue des tentatives et choisit seul le
 * mode de lecture vidéo (automatique / logiciel).
 *
 * Pur Kotlin, sans dépendance Android. Le stockage est injecté
 * ([Stockage]).
 *
 * On ne mémorise que des classes de média, des issues de décodage et,
 * côté vidéo, les chaînes en échec. Côté audio, on mémorise aussi le
 * refus du passthrough.
 */
class ProfilLecture(
    private val st: Stockage,
    /** Injectable (par défaut l'horloge système). */
    private val horloge: () -> Long = { System.currentTimeMillis() }
) {

    interface Stockage {
        fun lire(cle: String): String?
        /** null efface la clé. */
        fun ecrire(cle: String, valeur: String?)
    }

    /** Mode vidéo à appliquer pour la clé : 2 = logiciel appris et encore
     *  valide, 0 = automatique. Un apprentissage expiré est effacé. */
    fun modeVideo(cle: String): Int {
        // The stored value is the expiry time in epoch milliseconds; a missing or non-numeric
        // value counts as nothing learned.
        val du = st.lire("$cle:logiciel")?.toLongOrNull()
        return if (du != null) {
            // Expiry is inclusive: at exactly the stored instant the learning has already lapsed.
            if (horloge() >= du) {
                // Mémoire périmée : on repart à neuf.
                st.ecrire("$cle:logiciel", null); st.ecrire("$cle:echecs", null)
                st.ecrire("$cle:chaines", null)
                0
            } else 2
        } else 0
    }

    /** Ligne de registre lisible pour expliquer la lecture en cours. */
    fun raisonVideo(cle: String): String =
        if (modeVideo(cle) == 2)
            "logiciel appris pour $cle (${st.lire("$cle:echecs") ?: "?"} échecs matériels)"
        else "automatique pour $cle"

    /** Compte un échec vidéo. En mode logiciel (2), la mémoire de la clé
     *  est effacée. Sinon, avec une chaîne, on compte les chaînes
     *  distinctes en échec (au plus [MAX_CHAINES] gardées) ; sans chaîne,
     *  on compte les échecs bruts. À partir de deux, le passage en
     *  logiciel est mis en attente. */
    fun echecVideo(cle: String, mode: Int, cause: String, chaine: String = "") {
        // A failure while already in software mode drops every learned state, including a pending
        // switch, so the next modeVideo call returns 0.
        if (mode == 2) {
            st.ecrire("$cle:logiciel", null); st.ecrire("$cle:echecs", null)
            st.ecrire("$cle:attente", null); st.ecrire("$cle:chaines", null)
            return
        }
        val echecs = if (chaine.isEmpty()) {
            // Sans chaîne : comptage brut.
            (st.lire("$cle:echecs")?.toIntOrNull() ?: 0) + 1
        } else {
            val empreintes = (st.lire("$cle:chaines") ?: "")
                .split(',').filter { it.isNotEmpty() }
            // A chain already recorded does not raise the count; keeping only the last MAX_CHAINES
            // means the count never exceeds 8.
            val chaines = if (chaine in empreintes) empreintes
                else (empreintes + chaine).takeLast(MAX_CHAINES)
            st.ecrire("$cle:chaines", chaines.joinToString(","))
            chaines.size
        }
        st.ecrire("$cle:echecs", echecs.toString())
        // Cause is capped at 40 characters so a stored value stays short.
        st.ecrire("$cle:cause", cause.take(40))
        // The ECHECS_MATERIEL threshold applies to raw counts and distinct-chain counts alike;
        // both share the same echecs key.
        if (echecs >= ECHECS_MATERIEL) st.ecrire("$cle:attente", "1")
    }

    /** Réussite vidéo. Hors mode logiciel, la mémoire de la clé est
     *  effacée ; en mode logiciel, un passage en attente est confirmé
     *  pour [DUREE_MS]. */
    fun reussiteVideo(cle: String, mode: Int) {
        // A success outside software mode also drops a pending switch, so the switch only takes
        // effect after a success in mode 2.
        if (mode != 2) {
            st.ecrire("$cle:echecs", null); st.ecrire("$cle:attente", null)
            st.ecrire("$cle:logiciel", null); st.ecrire("$cle:chaines", null)
            return
        }
        // Un passage en logiciel était en attente : il prend effet.
        if (st.lire("$cle:attente") == "1") {
            // Example: now plus 30 days is now + 2,592,000,000 ms.
            st.ecrire("$cle:logiciel", (horloge() + DUREE_MS).toString())
            st.ecrire("$cle:attente", null)
        }
    }

    /**
     * Audio muet : compte un silence pour la clé.
     * [passthrough] vrai = le passthrough est refusé pour cette clé
     * pendant [DUREE_MS]. Une réussite réinitialise le comptage.
     */
    fun silenceAudio(cle: String, passthrough: Boolean) {
        // For passthroughPermis to see this refusal, the key must be built by cleAudio with the
        // same codec and output.
        if (passthrough) st.ecrire("$cle:passthrough-refuse", (horloge() + DUREE_MS).toString())
        val n = (st.lire("$cle:silences")?.toIntOrNull() ?: 0) + 1
        st.ecrire("$cle:silences", n.toString())
    }

    fun reussiteAudio(cle: String) = st.ecrire("$cle:silences", null)

    /**
     * Faut-il réinitialiser la piste à l'ouverture ? Oui dès que au moins
     * [SILENCES_AUDIO] silences consécutifs ont été comptés pour la clé
     * (une réussite remet à zéro).
     */
    fun reinitialiserPisteAOuverture(cle: String): Boolean {
        val silences = st.lire("$cle:silences")?.toIntOrNull() ?: 0
        return silences >= SILENCES_AUDIO
    }

    /**
     * Passthrough permis seulement pour les codecs de [CODECS_PASSTHROUGH],
     * sur une sortie HDMI déclarée, et hors refus mémorisé encore valide.
     */
    fun passthroughPermis(codec: String?, sortie: String, hdmiDeclare: Boolean): Boolean {
        val c = codec?.lowercase().orEmpty()
        if (sortie != "hdmi" || !hdmiDeclare) return false
        // Substring match: "eac3" and "dts-hd" both pass.
        if (CODECS_PASSTHROUGH.none { c.contains(it) }) return false
        val du = st.lire("${cleAudio(codec, sortie)}:passthrough-refuse")?.toLongOrNull()
        // An expired refusal allows passthrough but is not erased here, unlike modeVideo.
        return du == null || horloge() >= du
    }

    companion object {
        /** 30 jours. */
        const val DUREE_MS = 30L * 24 * 3600 * 1000

        /** Échecs matériels avant passage en logiciel. */
        const val ECHECS_MATERIEL = 2

        /** Silences consécutifs avant réinitialisation de la piste à
         *  l'ouverture. */
        const val SILENCES_AUDIO = 2

        /** Chaînes en échec gardées par clé. */
        const val MAX_CHAINES = 8
        val CODECS_PASSTHROUGH = setOf("ac3", "eac3", "dts")

        /** Codecs vidéo reconnus par [codecVideo]. */
        val CODECS_VIDEO = setOf("h264", "hevc", "mpeg2", "vp9", "av1")

        /**
         * The first matching branch wins, so loose digit tests like "265" are checked in this
         * order.
         */
        fun codecVideo(brut: String?): String {
            val c = brut?.lowercase().orEmpty()
            return when {
                "hevc" in c || "h265" in c || "265" in c -> "hevc"
                "h264" in c || "avc" in c || "264" in c -> "h264"
                "mpgv" in c || "mp2v" in c || "mpeg2" in c -> "mpeg2"
                "vp9" in c || "vp09" in c -> "vp9"
                "av01" in c || "av1" in c -> "av1"
                else -> "autre"
            }
        }

        fun classe(hauteur: Int): String = when {
            hauteur <= 0 -> "inconnue"
            hauteur <= 576 -> "sd"
            hauteur <= 720 -> "hd"
            // 1088 admits 1080p streams coded with 16-row alignment.
            hauteur <= 1088 -> "fhd"
            else -> "uhd"
        }

        /**
         * Example: ("H.265", 2160) gives "v:hevc/uhd".
         */
        fun cleVideo(codec: String?, hauteur: Int) = "v:${codecVideo(codec)}/${classe(hauteur)}"

        fun cleAudio(codec: String?, sortie: String): String {
            // Example: "E-AC3-JOC" becomes "e-ac3-jo"; null or empty becomes "inconnu".
            val c = (codec?.lowercase() ?: "").take(8).ifEmpty { "inconnu" }
            return "a:$c/$sortie"
        }
    }
}
