package fr.alvonor.montv

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.util.Base64

/** Règles pures de `get_short_epg` (limit=4) : décider s'il faut interroger,
 *  lire et normaliser la réponse, borner le débit, couper sur erreurs répétées,
 *  mettre en file les demandes et garder les résultats en cache mémoire. */
object EpgCourtRegles {

    /** Bornes dures du cycle. */
    const val VIDE_MS = 10_800_000L         // 3 h : une absence n'est jamais définitive
    const val FILE_MAX = 24                 // borne de la file de demandes
    const val LIMITE = 4                    // get_short_epg limit=4
    const val TITRE_MAX = 300
    const val DESC_MAX = 600
    const val REPONSE_MAX = 131_072         // budget dur de la réponse
    const val DUREE_MAX_MS = 24L * 3_600_000L
    const val PASSE_MAX_MS = 6L * 3_600_000L
    const val GROUPE_TUILE = "tuile"
    const val DEMANDE_AGE_MAX_MS = 20_000L
    // — l'anti-salve.
    const val PAR_MINUTE_MAX = 40           // 40 EPG courts / minute
    const val ECART_MS = 350L               // écart minimal entre deux appels
    const val CALME_MS = 300L               // délai avant le départ d'une demande de groupe
    const val DISJONCTEUR_MS = 600_000L     // ouvert 10 min sur récidive
    const val ERREURS_DISJONCTEUR = 3
    const val CACHE_MAX = 400               // borne dure du cache mémoire
    const val VALIDITE_MIN_MS = 15L * 60_000L   // jamais figé sous 15 min

    // =========================================================================
    //  Ce qui justifie une interrogation
    // =========================================================================

    /** Restreint les IDs d'une catégorie FR à l'abonnement FR, incluant LU et MC.
     *  Hors catégorie FR, ou sans ID, rien n'est restreint. */
    fun idAutorise(id: String?, paysCat: String?): Boolean {
        if (id.isNullOrBlank() || paysCat != "FR") return true
        val core = id.trim().substringBefore('@')
        // Un ID `.mu` n'est jamais demandé ici.
        if (core.lowercase().endsWith(".mu")) return false
        val pays = EpgNoms.paysId(core)
        // Un ID jamais classé reste permis.
        return pays == null || pays == "FR" || pays == "LU" || pays == "MC"
    }

    /** Décider de demander, sans discuter avec Xtream. On n'interroge que pour
     *  une entrée Xtream portant un ID, sans programme public connu. */
    fun aDemander(
        xtream: Boolean,
        ext: String?,
        titre: String,
        paysCat: String?,
        aProgrammePublic: Boolean,
    ): Boolean {
        if (!xtream || aProgrammePublic) return false
        if (ext.isNullOrBlank()) return false           // sans ID rien ne part
        if (titre.indexOf("###") >= 0) return false
        if (EpgNoms.evenement(titre) != null) return false
        return idAutorise(ext, paysCat)
    }

    // =========================================================================
    //  Le décodage d'un titre court (base64 ou texte brut)
    // =========================================================================

    private fun base64Plausible(t: String): Boolean {
        if (t.length < 4 || t.length % 4 != 0) return false
        var pad = 0
        for (i in t.indices) {
            val c = t[i]
            val ok = c in 'A'..'Z' || c in 'a'..'z' || c in '0'..'9' || c == '+' || c == '/'
            when {
                // Le remplissage n'est admis que sur les deux dernières positions.
                c == '=' -> {
                    if (i < t.length - 2) return false
                    pad++
                }
                // A non-alphabet character fails here, and so does any character that follows
                // padding.
                !ok || pad > 0 -> return false
            }
        }
        return true
    }

    /** Décodage UTF-8 strict : un octet invalide donne `null`, sans
     *  ré-interprétation en Latin-1. */
    private fun utf8Strict(b: ByteArray): String? =
        try {
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(b)).toString()
        } catch (_: CharacterCodingException) {
            null
        }

    private fun lisible(s: String): Boolean {
        if (s.isBlank()) return false
        var ok = 0
        for (c in s) {
            // Un caractère de contrôle hors whitespace est du binaire, pas du texte.
            if (c.code < 0x20 && c != '\n' && c != '\r' && c != '\t') return false
            // Le caractère de remplacement trahit un mauvais décodage.
            if (c == '\uFFFD') return false
            if (c.isLetterOrDigit() || c == ' ') ok++
        }
        // At least half the characters must be letters, digits or spaces. For example, "a-b-" has
        // 2 of 4, so it passes, while "a---" has 1 of 4, so it fails.
        return ok * 2 >= s.length
    }

    /** `title`/`description` : base64 décodable ou texte brut. Si le décodage ne
     *  donne pas un texte lisible, le brut est rendu tel quel. */
    fun texte(brut: String?): String {
        val t = brut?.trim() ?: return ""
        if (t.isEmpty()) return ""
        // Text whose length is not a multiple of 4, or that has characters outside the alphabet,
        // skips decoding and is returned trimmed.
        if (!base64Plausible(t)) return t
        val decode = try {
            Base64.getDecoder().decode(t)
        } catch (_: IllegalArgumentException) {
            null
        }
        val d = decode?.let { utf8Strict(it) }
        // A short plain word can look like base64. If its decoded bytes are not strict UTF-8 or
        // not readable, the trimmed raw text is kept instead.
        return if (d != null && lisible(d)) d.trim() else t
    }

    // =========================================================================
    //  Lecture de la réponse d'un get_short_epg
    // =========================================================================

    class ProgCourt(
        val titre: String,
        val desc: String,
        val debut: Long,
        val fin: Long,
    )

    /** Ce qu'un get_short_epg a livré : les programmes datés et le canal
     *  déclaré par la réponse elle-même. */
    class Reponse(val progs: List<ProgCourt>, val canal: String?)

    private fun champ(o: JObj, k: String): String? = when (val v = o.v[k]) {
        is JStr -> v.v
        is JNum -> v.texte   // le champ peut venir en nombre ou en chaîne
        else -> null
    }

    private fun secondes(s: String?): Long {
        val t = s?.trim() ?: return 0L
        // A sign, a space or a decimal point gives 0, and the entry is then skipped. The 12-digit
        // cap keeps the ×1000 inside Long, since 999 999 999 999 000 is about 1e15.
        if (t.isEmpty() || t.length > 12 || t.any { it !in '0'..'9' }) return 0L
        return t.toLong() * 1000L   // Xtream compte des secondes
    }

    private fun couper(s: String, max: Int): String =
        if (s.length <= max) s else s.substring(0, max - 1).trimEnd() + "…"

    /** Lit une réponse `get_short_epg` (`epg_listings`,
     *  start_timestamp/stop_timestamp).
     *  `null` = ambigu ou trop grand ; un objet sans `epg_listings` reste une
     *  absence de programme. */
    fun lire(json: String, now: Long): Reponse? {
        if (json.length > REPONSE_MAX) return null     // budget dur de la réponse
        val r = JsonMini.lireOuNull(json.trim()) ?: return null
        val liste = when (r) {
            // Un tableau vide vaut absence ; un tableau non vide est ambigu.
            is JArr -> {
                // A top-level array is only accepted when it is empty.
                if (r.v.isNotEmpty()) return null
                emptyList()
            }
            is JObj -> when (val ep = r.v["epg_listings"]) {
                is JArr -> ep.v
                null ->
                    // Un objet `user_info` sans `epg_listings` n'est pas une
                    // réponse EPG : ambigu.
                    if (r.v.containsKey("user_info")) return null else emptyList()
                is JNul -> emptyList()
                else -> return null           // `epg_listings` d'un autre type = ambigu
            }
            else -> return null
        }
        var canal: String? = null
        val progs = ArrayList<ProgCourt>(liste.size)
        for (e in liste) {
            // Entries that are not objects are ignored, and they do not stop the loop.
            val o = e as? JObj ?: continue
            if (canal == null) {
                // The first non-empty channel_id wins. It is taken even from an entry that is
                // later dropped for a bad schedule.
                canal = champ(o, "channel_id")?.trim()?.takeIf { it.isNotEmpty() }
            }
            val debut = secondes(champ(o, "start_timestamp"))
            val fin = secondes(champ(o, "stop_timestamp"))
            // Horaire cohérent et durée bornée uniquement.
            if (debut <= 0L || fin <= debut || fin - debut > DUREE_MAX_MS) continue
            // Drops programmes that ended 6 h or more before now.
            if (fin <= now - PASSE_MAX_MS) continue   // trop ancien
            val titre = couper(texte(champ(o, "title")), TITRE_MAX)
            if (titre.isBlank()) continue
            progs.add(ProgCourt(titre, couper(texte(champ(o, "description")), DESC_MAX), debut, fin))
        }
        // sortBy is stable, so entries with equal start times keep their response order for the
        // check on the next lines.
        progs.sortBy { it.debut }
        // La réponse peut contenir des entrées recouvrantes : on normalise en une
        // suite chronologique sans doublon ni recouvrement. À heure de début égale,
        // la première entrée est gardée ; un recouvrement raccourcit la précédente.
        val normalisees = ArrayList<ProgCourt>(progs.size)
        for (p in progs) {
            val der = normalisees.lastOrNull()
            // A start equal to the kept entry's start means a duplicate slot, and only the first
            // one survives.
            if (der != null && p.debut <= der.debut) continue   // même heure : ordre de réponse
            if (der != null && p.debut < der.fin) {
                // The previous programme is cut to end where this one starts. For example,
                // 20:00–21:00 followed by 20:30–21:30 gives 20:00–20:30. Because p.debut >
                // der.debut here, the cut duration stays positive.
                normalisees[normalisees.size - 1] = ProgCourt(der.titre, der.desc, der.debut, p.debut)
            }
            normalisees.add(p)
        }
        return Reponse(normalisees, canal)
    }

    /** Échéance de validité : fin du dernier programme, jamais sous 15 min ;
     *  une réponse vide vaut 3 h. */
    fun validite(progs: List<ProgCourt>, now: Long): Long =
        if (progs.isEmpty()) now + VIDE_MS
        else maxOf(progs.maxOf { it.fin }, now + VALIDITE_MIN_MS)

    // =========================================================================
    //  Les compteurs
    // =========================================================================

    /** Au plus 40 EPG courts par minute. Une demande qui dépasserait le plafond
     *  n'est pas perdue : elle attend la fenêtre libre. */
    class Debit {
        private val appels = ArrayDeque<Long>()

        /** Combien de temps attendre avant le prochain départ. */
        fun attente(now: Long): Long {
            // Calls older than one minute leave the sliding window.
            while (appels.isNotEmpty() && now - appels.first() >= 60_000L) appels.removeFirst()
            val derniere = appels.lastOrNull()
            // The minimum gap is measured from the last recorded call. attente records nothing, so
            // noter must be called when the request actually leaves.
            var attendre = if (derniere == null) 0L else maxOf(0L, derniere + ECART_MS - now)
            // When 40 calls are in the window, the wait lasts until the oldest one is 60 s old.
            if (appels.size >= PAR_MINUTE_MAX) attendre = maxOf(attendre, appels.first() + 60_000L - now)
            return maxOf(0L, attendre)
        }

        fun noter(now: Long) {
            appels.addLast(now)
        }
    }

    /** 3 erreurs consécutives ouvrent le disjoncteur 10 min ; un succès remet
     *  à zéro. */
    class Disjoncteur {
        var ouvertJusqua: Long = 0L
            private set
        var erreurs = 0
            private set

        /**
         * With the initial value 0, calls are allowed until the first opening.
         */
        fun permis(now: Long): Boolean = now >= ouvertJusqua
        fun succes() {
            erreurs = 0
        }

        /** @return true si cette erreur vient d'ouvrir le disjoncteur. */
        fun echec(now: Long): Boolean {
            // Failures still count while the breaker is open, so a failure after the window ends
            // starts from whatever count is left.
            erreurs++
            if (erreurs < ERREURS_DISJONCTEUR) return false
            ouvertJusqua = now + DISJONCTEUR_MS
            // The count is reset on opening, so it takes three more failures to reopen.
            erreurs = 0
            return true
        }
    }

    class Garde(val progs: List<ProgCourt>, val jusqua: Long)

    /** Une demande d'EPG court en attente dans la [File]. */
    class Demande(
        val id: String,
        val titre: String,
        val cat: String?,
        val ext: String?,
        val quand: Long,
        val groupe: String? = null,   // « tuile » : seule la dernière demande du groupe part
        val depuis: Long = quand,
    )

    /** File bornée des demandes, dédoublonnées par id.
     *
     *  Groupe : au plus une demande par groupe. La nouvelle demande remplace la
     *  précédente ; l'id remplacé est rendu à l'appelant. Une demande du même id
     *  garde le plus ancien compteur de départ. */
    class File(private val max: Int = FILE_MAX) {
        private val demandes = ArrayList<Demande>()

        /** Au plus [max] demandes, ids dédoublonnés.
         *  @return les ids perdus au passage (groupe remplacé, débordement). */
        fun ajouter(d: Demande): List<String> {
            val perdus = ArrayList<String>(1)
            var melee = d
            var i = 0
            while (i < demandes.size) {
                val demande = demandes[i]
                when {
                    // Même id : il ne vit qu'une fois, et le compteur de départ le
                    // plus ancien survit.
                    demande.id == d.id -> {
                        demandes.removeAt(i)
                        // The newer request's fields replace the old ones, but the earlier depuis
                        // is kept. A repeat therefore does not push back its calm delay.
                        melee = Demande(
                            d.id, d.titre, d.cat, d.ext, d.quand, d.groupe,
                            minOf(demande.depuis, d.depuis),
                        )
                    }
                    // A different id in the same group is dropped. The new request brings its own
                    // depuis, so the calm delay starts over.
                    d.groupe != null && demande.groupe == d.groupe -> {
                        demandes.removeAt(i)
                        perdus.add(demande.id)
                    }
                    else -> i++
                }
            }
            demandes.add(melee)
            // On overflow the oldest insertions are dropped first.
            while (demandes.size > max) perdus.add(demandes.removeAt(0).id)
            return perdus
        }

        /** Dépiler la dernière demande prête. Les demandes plus vieilles que
         *  [DEMANDE_AGE_MAX_MS] sont jetées ; une demande de groupe encore dans
         *  sa fenêtre de départ est laissée en place. */
        fun prendre(now: Long): Demande? {
            // The scan runs newest first, so the most recent ready request leaves first. Removing
            // at i does not shift the indices still to be visited.
            for (i in demandes.indices.reversed()) {
                val d = demandes[i]
                // Age is measured from quand, while the calm delay is measured from depuis.
                if (now - d.quand > DEMANDE_AGE_MAX_MS) {
                    demandes.removeAt(i)
                    continue
                }
                // A group request still inside its calm delay stays queued, and older requests get
                // a chance.
                if (d.groupe != null && now - d.depuis < CALME_MS) continue
                demandes.removeAt(i)
                return d
            }
            return null
        }

        /** Plus courte attente restant à une demande de groupe pas encore prête,
         *  ou 0 s'il n'y en a aucune. */
        fun attente(now: Long): Long {
            var meilleur = 0L
            for (d in demandes) {
                if (d.groupe == null || now - d.depuis >= CALME_MS) continue
                val reste = d.depuis + CALME_MS - now
                // 0 stands for "none". reste is always > 0 here, because now - depuis < CALME_MS.
                if (meilleur == 0L || reste < meilleur) meilleur = reste
            }
            return meilleur
        }

        /** Annuler les demandes d'un groupe. Sans id, le groupe entier tombe. */
        fun annuler(groupe: String, id: String? = null): List<String> {
            val enlevees = ArrayList<String>(1)
            var i = 0
            while (i < demandes.size) {
                val d = demandes[i]
                if (d.groupe == groupe && (id == null || d.id == id)) {
                    demandes.removeAt(i)
                    enlevees.add(d.id)
                } else i++
            }
            return enlevees
        }

        fun vider() = demandes.clear()
        fun taille(): Int = demandes.size
    }

    /** Le cache mémoire par id. Borne dure, éviction LRU — une entrée périmée
     *  n'est jamais servie. */
    class Cache(private val max: Int = CACHE_MAX) {
        /**
         * Access order is true, so a read in valable counts as a use. Once size goes over max, the
         * least recently used entry is evicted.
         */
        private val gardes = object : LinkedHashMap<String, Garde>(64, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Garde>?) = size > max
        }

        /** La garde encore valable, ou `null`. Une garde périmée est retirée
         *  à la lecture. */
        fun valable(id: String, now: Long): Garde? {
            val g = gardes[id] ?: return null
            if (now >= g.jusqua) {
                gardes.remove(id)
                return null
            }
            return g
        }

        fun mettre(id: String, g: Garde) {
            gardes[id] = g
        }

        fun taille(): Int = gardes.size
        fun instantane(now: Long): List<Pair<String, Garde>> =
            gardes.filterValues { now < it.jusqua }.map { it.key to it.value }

        fun vider() = gardes.clear()
    }
}
