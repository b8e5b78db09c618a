/*
 * Holds the pure rules for remote troubleshooting orders, with no settings, network or clock
 * access. lireOrdres turns a JSON envelope into a Lecture of checked Ordre values and Rejet
 * entries. evaluer then runs analyser on both the ordered address and the current one, and
 * dispatches to the group or individual rule. Either rule returns a Refus, or an Accord carrying
 * the new Etat and the labels of the fields it changes. ligneJournal formats the outcome for the
 * log, and only the constants and the two private lists below are shared.
 */
package fr.alvonor.montv

/**
 * Règles pures du dépannage à distance : lecture de l'enveloppe d'ordres,
 * analyse autonome d'une adresse de diffusion, et décision d'un ordre contre
 * l'état actuel du téléphone.
 *
 * Ce fichier ne touche ni aux réglages, ni au réseau, ni à l'horloge.
 */

object DepannageRegles {

    // --- Bornes ------------------------------------------------------------

    const val ORDRES_MAX = 5
    const val IDENTIFIANT_MAX = 200
    const val MOT_DE_PASSE_MAX = 200
    const val URL_MAX = 2048
    /**
     * lireOrdre keeps ranks 0..19 inclusive, and ligneJournal shows them one-based, so rank 19 is
     * logged as "liste 20".
     */
    const val RANG_MAX = 19
    const val EMPREINTE_MAX = 64
    const val HOTE_MAX = 253
    /** Taille maximale du texte accepté par [lireOrdres]. */
    const val REPONSE_MAX = 256 * 1024

    /**
     * CH_TYPE and CH_IDENTIFIANT serve both as JSON keys and as change labels in Accord.champs.
     * CH_MOT_DE_PASSE and CH_ADRESSE are only labels, since the password is read from
     * "mot_de_passe" and the URL from "url".
     */
    const val CH_TYPE = "type"
    const val CH_IDENTIFIANT = "identifiant"
    const val CH_MOT_DE_PASSE = "mot de passe"
    const val CH_ADRESSE = "adresse"

    // --- Types -------------------------------------------------------------

    class Ordre(
        val id: Long,
        val rang: Int,
        val type: String,          // "" quand il est absent
        val url: String,
        val identifiant: String,
        val motDePasse: String?,   // null = absent
        val empreinteAvant: String,
        val groupe: Boolean,
    ) {
        /**
         * Leaves out url, identifiant and motDePasse, so logging an Ordre does not print them.
         */
        override fun toString() = "Ordre($id, rang=$rang, groupe=$groupe)"
    }

    class Rejet(val id: Long, val motif: String, val raison: String)

    /**
     * valide is false only when the text is absent, too long or not a JSON object. ignores counts
     * distinct ids beyond ORDRES_MAX.
     */
    class Lecture(
        val valide: Boolean,
        val ordres: List<Ordre>,
        val rejets: List<Rejet>,
        val ignores: Int,
    )

    class Adresse(
        val schema: String,
        val infos: String,         // partie « identifiants@ » ou vide
        val hote: String,          // minuscules
        val port: Int,             // -1 = absent
        val reste: String,
    ) {
        val portEffectif get() = if (port <= 0) (if (schema == "https") 443 else 80) else port
        val affichage get() = if (port > 0 && port != (if (schema == "https") 443 else 80)) "$hote:$port" else hote
        override fun toString() = affichage
    }

    /**
     * On success erreur is "" and adresse is set; on failure adresse is null.
     */
    class Analyse(val adresse: Adresse?, val erreur: String)

    /**
     * adresse reads server in "xtream" mode and m3u in every other mode. toString hides user and
     * pass.
     */
    class Etat(val mode: String, val server: String, val user: String, val pass: String, val m3u: String) {
        val adresse get() = if (mode == "xtream") server else m3u
        override fun toString() = "Etat($mode)"
    }

    sealed class Decision
    class Refus(val motif: String, val raison: String) : Decision()
    class Accord(
        val apres: Etat,
        val champs: List<String>,
        val hoteAvant: String,
        val hoteApres: String,
        val hoteDns: String,
        val groupe: Boolean,
    ) : Decision() {
        /**
         * True when the change labels include the identifier or the password.
         */
        val identifiants get() = champs.any { it == CH_IDENTIFIANT || it == CH_MOT_DE_PASSE }
    }

    // --- Lecture de l'enveloppe --------------------------------------------

    private val REGEX_HOTE =
        Regex("")

    private val SUFFIXES_LOCAUX = listOf(
        ".localhost", ".local", ".internal", "",
        ".home", ".home.arpa", ".localdomain", ".intranet", ".corp", ".private",
        ".invalid", ".test",
    )

    /**
     * Lecture de l'enveloppe d'ordres (liste « commandes » ou, à défaut,
     * « ordres »). Texte absent, trop long ou illisible → valide=false ; les
     * entrées invalides sont rejetées, celles au-delà de [ORDRES_MAX] ignorées.
     */
    fun lireOrdres(texte: String?): Lecture {
        if (texte == null || texte.length > REPONSE_MAX) return Lecture(false, emptyList(), emptyList(), 0)
        // A parser exception is handled like unreadable text, giving valide=false.
        val racine = try { JsonMini.lireOuNull(texte) } catch (e: Exception) { null }
        val obj = racine as? JObj ?: return Lecture(false, emptyList(), emptyList(), 0)
        // "commandes" wins when it is an array; otherwise "ordres" is tried. When neither is an
        // array, the envelope is valid but empty.
        val lignes = obj.v["commandes"] as? JArr ?: obj.v["ordres"] as? JArr
            ?: return Lecture(true, emptyList(), emptyList(), 0)
        val ordres = ArrayList<Ordre>()
        val rejets = ArrayList<Rejet>()
        val vusId = HashSet<Long>()
        var ignores = 0
        for (el in lignes.v) {
            // Non-object entries are skipped without being counted as rejected or ignored.
            val o = el as? JObj ?: continue
            val id = o.v[""].let { it as? JNum }?.enLong() ?: 0L
            // Non-positive ids are skipped, and for a repeated id only the first occurrence is
            // read.
            if (id <= 0L || !vusId.add(id)) continue   // doublon ignoré
            // The id is added before this check, so the sixth distinct id pushes the size past the
            // bound. Removing it keeps the size at the bound, so each later id is also ignored.
            // With 7 distinct ids, 5 are read and ignores=2.
            if (vusId.size > ORDRES_MAX) {
                // Au-delà de la borne, l'ordre est seulement compté comme ignoré.
                ignores++
                vusId.remove(id)
                continue
            }
            val l = lireOrdre(id, o)
            // lireOrdre fills exactly one side of the pair.
            if (l.first != null) ordres.add(l.first!!) else rejets.add(l.second!!)
        }
        return Lecture(true, ordres, rejets, ignores)
    }

    private fun lireOrdre(id: Long, o: JObj): Pair<Ordre?, Rejet?> {
        fun rejet(motif: String, raison: String) = null to Rejet(id, motif, raison)
        // The rank is compared as a Long before toInt, so a huge number cannot wrap into range.
        val rang = o.v["rang"].let { it as? JNum }?.enLong() ?: -1L
        if (rang < 0L || rang > RANG_MAX) return rejet("rang", "rang absent ou hors limites")
        val typeStr = (o.v[CH_TYPE] as? JStr)?.v ?: ""
        if (typeStr != "xtream" && typeStr != "") return rejet("invalide", "type inconnu")
        // An absent url becomes "" here, and analyser later refuses it as "adresse vide".
        val url = texte(o.v["url"], URL_MAX) ?: return rejet("invalide", "adresse illisible ou trop longue")
        // Absent/nul = chaîne vide.
        val identifiant = texte(o.v[CH_IDENTIFIANT], IDENTIFIANT_MAX)
            ?: return rejet("invalide", "identifiant illisible ou trop long")
        val motDePasseJv = o.v["mot_de_passe"]
        // Absent or JSON null gives null, meaning "keep the current password", while "" is an
        // explicit empty password.
        val motDePasse = if (motDePasseJv == null || motDePasseJv === JNul) null
        else texte(motDePasseJv, MOT_DE_PASSE_MAX) ?: return rejet("invalide", "mot de passe illisible ou trop long")
        val empreinte = texte(o.v["empreinte_avant"], EMPREINTE_MAX)
            ?: return rejet("invalide", "empreinte illisible")
        return Ordre(id, rang.toInt(), typeStr, url, identifiant, motDePasse, empreinte, estGroupe(o)) to null
    }

    /** Texte de l'enveloppe : absent ou nul → vide, non-texte ou trop long → null. */
    private fun texte(v: JV?, max: Int): String? {
        if (v == null || v === JNul) return ""
        if (v is JStr && v.v.length <= max) return v.v
        return null
    }

    /** Marque de groupe : booléen, nombre différent de 0, ou texte non vide qui ne vaut pas « faux ». */
    private fun estGroupeMarque(v: JV?): Boolean {
        if (v == null || v == JNul) return false
        // Any other JSON value, such as an array or object, counts as a group mark.
        return when (v) {
            is JBool -> v.v
            is JNum -> v.texte != "0"
            is JStr -> !v.v.isBlank() && v.v.trim().lowercase() !in setOf("0", "false", "", "", "faux")
            else -> true
        }
    }

    /**
     * The order is a group order when any one of the three signals is present.
     */
    fun estGroupe(o: JObj): Boolean {
        val portee = o.v["portee"].let { it as? JStr }?.v?.trim()?.lowercase()
        return estGroupeMarque(o.v["groupe"]) || portee == "groupe" || estGroupeMarque(o.v[""])
    }

    // --- Adresse de diffusion ---------------------------------------------

    private fun analyserErr(s: String): Analyse = Analyse(null, s)

    /**
     * strict adds the host checks of hoteRefuse. infosPermises decides whether an "identifiants@"
     * part is allowed.
     */
    fun analyser(brut: String, strict: Boolean, infosPermises: Boolean): Analyse {
        val s = brut.trim()
        if (s.isEmpty()) return analyserErr("adresse vide")
        if (s.length > URL_MAX) return analyserErr("adresse trop longue")
        // The text is trimmed first, so this also refuses inner spaces, along with control
        // characters, DEL, backslash and C1 codes.
        for (c in s) if (c.code <= 0x20 || c.code == 0x7F || c == '\\' || c.code in 0x80..0x9F)
            return analyserErr("caractère interdit")
        // Without "://" the scheme is taken as http.
        val avecSchema = s.indexOf("://") >= 0
        val schema: String
        val reste0: String
        if (!avecSchema) { schema = "http"; reste0 = s.trimStart(' ') }
        else {
            val sch = s.substring(0, s.indexOf("://"))
            // The scheme is compared case-insensitively and stored in lower case.
            if (sch.lowercase() !in setOf("http", "https")) return analyserErr("schéma non accepté")
            schema = sch.lowercase()
            reste0 = s.substring(s.indexOf("://") + 3)
        }
        var finAut = reste0.length
        // The authority ends at the first '/', '?' or '#', and everything from there on is kept in
        // reste.
        for (i in reste0.indices) if (reste0[i] == '/' || reste0[i] == '?' || reste0[i] == '#') { finAut = i; break }
        var autorite = reste0.substring(0, finAut)
        val reste = reste0.substring(finAut)
        if (autorite.isEmpty()) return analyserErr("hôte vide")
        val arobase = autorite.lastIndexOf('@')
        if (arobase >= 0 && !infosPermises) return analyserErr("identifiants dans l'adresse")
        if (arobase >= 0 && !avecSchema) return analyserErr("identifiants dans une adresse sans schéma")
        val infos = if (arobase >= 0) autorite.substring(0, arobase + 1) else ""
        if (arobase >= 0) autorite = autorite.substring(arobase + 1)
        if (autorite.startsWith("[")) return analyserErr("adresse IPv6 non acceptée")
        // Any remaining colon is taken as the port separator, so "a:b" fails as an invalid port.
        val cb = autorite.lastIndexOf(':')
        var port = -1
        if (cb >= 0) {
            val pTxt = autorite.substring(cb + 1)
            // At most five digits, then the range check, so "0" and "70000" are both refused.
            if (pTxt.isEmpty() || pTxt.length > 5 || !pTxt.all { it in '0'..'9' }) return analyserErr("port invalide")
            val p = pTxt.toInt()
            if (p !in 1..65535) return analyserErr("port invalide")
            port = p
            autorite = autorite.substring(0, cb)
        }
        // The host is lowercased, and it is only validated when strict is true.
        val hote = autorite.lowercase()
        if (hote.isEmpty()) return analyserErr("hôte vide")
        if (strict) {
            val motif = hoteRefuse(hote)
            if (motif != null) return analyserErr(motif)
        }
        return Analyse(Adresse(schema, infos, hote, port, reste), "")
    }

    /**
     * Returns a refusal reason, or null when the host is accepted.
     */
    fun hoteRefuse(hote: String): String? {
        if (hote.length > HOTE_MAX) return "hôte trop long"
        if (!REGEX_HOTE.matches(hote)) return "hôte invalide"
        val etiquettes = hote.split(".")
        val derniere = etiquettes.last()
        // Dernière étiquette non numérique : l'hôte est traité comme un nom.
        if (derniere.any { it !in '0'..'9' } && !derniere.startsWith("")) {
            // A single-label name such as "nas" is refused.
            if (etiquettes.size < 2) return "nom sans domaine (adresse locale)"
            // Matches a local suffix, or that suffix without its leading dot: "box.home" and
            // "home.arpa" are both refused.
            if (SUFFIXES_LOCAUX.any { hote.endsWith(it) || hote == it.substring(1) }) return "nom d'adresse locale"
            return null
        }
        if (etiquettes.size != 4) return "adresse numérique ambiguë"
        for (e in etiquettes) {
            if (e.isEmpty() || e.length > 3 || !e.all { it in '0'..'9' }) return "adresse numérique ambiguë"
            if (e.length > 1 && e[0] == '0') return "adresse numérique ambiguë"
            if (e.toInt() > 255) return "adresse numérique ambiguë"
        }
        return if (ipv4Locale(etiquettes.map { it.toInt() })) "adresse locale ou réservée" else null
    }

    fun ipv4Locale(o: List<Int>): Boolean {
        val (a, b, c) = Triple(o[0], o[1], o[2])
        return a == 0 || a == 10 || a == 127 || a >= 224 ||
            (a == 169 && b == 254) || (a == 172 && b in 16..31) || (a == 192 && b == 168) ||
            (a == 100 && b in 64..127) ||
            (a == 192 && b == 0 && (c == 0 || c == 2)) ||
            (a == 198 && (b == 18 || b == 19)) ||
            (a == 198 && b == 51 && c == 100) ||
            (a == 203 && b == 0 && c == 113)
    }

    // --- Décision ----------------------------------------------------------

    private fun resteNorm(r: String) = r.substringBefore('#').trimEnd('/')

    /**
     * Ports are compared through portEffectif, so an omitted default port matches an explicit one.
     */
    private fun memeServeur(a: Adresse, b: Adresse) =
        a.schema == b.schema && a.hote == b.hote && a.portEffectif == b.portEffectif

    /**
     * Fragments and trailing slashes are ignored, so "/get.php/" equals "/get.php#x".
     */
    private fun memeAdresse(a: Adresse, b: Adresse) =
        memeServeur(a, b) && a.infos == b.infos && resteNorm(a.reste) == resteNorm(b.reste)

    fun evaluer(o: Ordre, avant: Etat): Decision {
        // The ordered URL is checked strictly and may carry credentials only in an individual
        // order. The current address is parsed leniently, because it may legitimately be local.
        val na = analyser(o.url, strict = true, infosPermises = !o.groupe)
        val aa = analyser(avant.adresse, strict = false, infosPermises = true).adresse
        // "?" stands for a current address that cannot be read.
        val hoteAvant = aa?.affichage ?: "?"
        if (na.adresse == null) return Refus("invalide", na.erreur)
        return if (o.groupe) groupe(o, avant, na.adresse, aa, hoteAvant)
        else individuel(o, avant, na.adresse, aa, hoteAvant)
    }

    private fun groupe(o: Ordre, avant: Etat, na: Adresse, aa: Adresse?, hoteAvant: String): Decision {
        // A group order must name the list type already in use.
        if (o.type != avant.mode) return Refus("invalide", "type de liste modifié dans un ordre groupé")
        if (aa == null) return Refus("invalide", "adresse actuelle illisible")
        // Path and query must match the current ones once normalized.
        if (resteNorm(na.reste) != resteNorm(aa.reste)) return Refus("invalide", "chemin ou paramètres modifiés dans un ordre groupé")
        // Outside xtream mode the compared credentials are empty, so any non-empty identifier or
        // password is refused.
        val user = if (avant.mode == "xtream") avant.user else ""
        val pass = if (avant.mode == "xtream") avant.pass else ""
        // Un ordre groupé ne change que le serveur : identifiants reçus différents → refus.
        if (o.identifiant.isNotEmpty() && o.identifiant != user) return Refus("invalide", "identifiant modifié dans un ordre groupé")
        if (o.motDePasse != null && o.motDePasse != pass) return Refus("invalide", "mot de passe modifié dans un ordre groupé")
        // When the server is the same, the result is an Accord with the unchanged state and no
        // changed fields.
        if (memeServeur(na, aa)) return Accord(avant, emptyList(), hoteAvant, hoteAvant, na.hote, true)
        // Nouveau serveur, identifiants et chemin actuels conservés.
        val infosRetenues = aa.infos
        val url = "${na.schema}://$infosRetenues${na.affichage}${aa.reste}"
        val apres = if (avant.mode == "xtream") Etat("xtream", url, avant.user, avant.pass, "")
        else Etat("", "", "", "", url)
        return Accord(apres, listOf(CH_ADRESSE), hoteAvant, na.affichage, na.hote, true)
    }

    /**
     * Stores the trimmed ordered URL as given. An absent identifier becomes "", while a null
     * password keeps the current one. Non-xtream types clear the credentials.
     */
    private fun individuel(o: Ordre, avant: Etat, na: Adresse, aa: Adresse?, hoteAvant: String): Decision {
        val adresse = o.url.trim()
        val apres: Etat
        if (o.type == "xtream") apres = Etat("xtream", adresse, o.identifiant,
            o.motDePasse ?: avant.pass, "")
        else {
            apres = Etat("", "", "", "", adresse)
        }
        val champs = ArrayList<String>()
        if (o.type != avant.mode) champs.add(CH_TYPE)
        // An unreadable current address always counts as a changed address.
        if (aa == null || !memeAdresse(na, aa)) champs.add(CH_ADRESSE)
        if (apres.user != avant.user) champs.add(CH_IDENTIFIANT)
        if (apres.pass != avant.pass) champs.add(CH_MOT_DE_PASSE)
        return Accord(apres, champs, hoteAvant, na.affichage, na.hote, false)
    }

    // --- Journal (aucun secret) --------------------------------------------

    fun ligneJournal(id: Long, groupe: Boolean, decision: String, rang: Int, hoteAvant: String, hoteApres: String,
                     champs: List<String>): String {
        // A negative rank leaves out the list part.
        val liste = if (rang >= 0) " liste ${rang + 1}" else ""
        // The host pair is omitted only when both hosts are "-".
        val liens = if (hoteAvant != "-" || hoteApres != "-") " ($hoteAvant -> $hoteApres)" else ""
        val qui = if (groupe) "groupé" else "individuel"
        val modifs = if (champs.isEmpty()) "" else " [${champs.joinToString(", ")}]"
        // ligneJournal(7, false, "accepté", 0, "old", "new", listOf("adresse")) gives "ordre 7
        // individuel liste 1 : accepté (old -> new) [adresse]".
        return "ordre $id $qui$liste : $decision$liens$modifs"
    }
}
