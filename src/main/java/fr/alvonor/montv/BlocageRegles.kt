/*
 * Decides whether a TV channel must be hidden by matching it against families of rules, either the
 * built-in ones or those merged with families read from a server JSON document. A Liste indexes
 * its families once, by exact name, by name prefix and by normalised guide identifier. chercher
 * tries the displayed name, then the name derived from the identifier, then the identifier itself.
 * A family only counts if paysOk accepts the country codes that Origine derives lazily from the
 * title label and the category. filtrer uses a Liste to drop matching items while keeping order,
 * and ecartes maintains the set of identifiers recorded per account.
 */
package fr.alvonor.montv

import java.util.Collections

object BlocageRegles {
    /**
     * One blocking rule. nom matches exactly, or as a prefix when debut is set, unless an
     * exclusion matches in the same mode. pays restricts the rule to certain origins, and ids
     * allows matching by guide identifier. A family with an empty nom can never match by name.
     */
    class Famille(
        val nom: String,
        val libelle: String,
        val debut: Boolean = false,
        val exclusions: List<String> = emptyList(),
        val pays: List<String> = emptyList(),
        val ids: List<String> = emptyList()
    ) {
        // Identifiants déjà « nettoyés » (sans @pays, minuscules) : on paie le travail à la lecture, pas à chaque chaîne.
        internal val cles: Set<String> = ids.map { cleId(it) }.toHashSet()

        /**
         * Exclusions follow the same mode as nom. With nom "abc" and debut, "abcx" matches, but
         * "abcde" does not if "abcd" is an exclusion.
         */
        fun contient(n: String): Boolean {
            if (n.isEmpty() || nom.isEmpty()) return false
            val dedans = if (debut) n.startsWith(nom) else n == nom
            if (!dedans) return false
            return exclusions.none { if (debut) n.startsWith(it) else n == it }
        }

        /**
         * Both the stored ids and the looked-up value go through cleId, so " Abc.fr@SD" finds a
         * family declared with "abc.fr". A null or blank value never matches.
         */
        fun contientId(ext: String?): Boolean =
            cles.isNotEmpty() && !ext.isNullOrBlank() && cleId(ext) in cles

        // Sans liste de pays, la famille vaut partout ; sinon il faut un des codes de l'origine.
        fun paysOk(o: Origine): Boolean =
            pays.isEmpty() || o.codes().let { codes -> pays.any { it in codes } }

        /**
         * This text also serves as the identity of a family: fusion de-duplicates on it and
         * Liste.empreinte hashes it, so changing the format changes both.
         */
        override fun toString(): String =
            libelle + " (" + nom + (if (debut) "…" else "") +
                (if (exclusions.isEmpty()) "" else ", sauf " + exclusions.joinToString()) +
                (if (pays.isEmpty()) "" else ", pays " + pays.joinToString("/")) +
                (if (ids.isNotEmpty()) ", id " + ids.joinToString("/") else "") + ")"
    }

    /**
     * Limits enforced only when reading server JSON: list sizes per family, number of families,
     * minimum name length (3 for prefix rules, 2 for exact ones), and maximum length of the JSON
     * text in characters.
     */
    const val EXCLUSIONS_MAX = 50
    const val FAMILLES_MAX = 500
    const val IDS_MAX = 20
    const val NOM_MIN = 2
    const val NOM_MIN_DEBUT = 3
    const val PAYS_MAX = 20
    const val TAILLE_MAX = 65536

    /**
     * One shared lambda is reused for lookups without a category. An Origine built with it gets no
     * country code from a category.
     */
    private val SANS_CATEGORIE: () -> String? = { null }

    /**
     * Names are compared directly with the output of EpgNoms.nom and nomDeId, so they must already
     * be in that form. nomValable checks this for server entries but not for these. Prefix rules
     * are tried in the order they appear here.
     */
    val INTEGREES: List<Famille> = listOf(
        Famille("bfm", "BFM (toutes les chaînes de la marque)", debut = true),
        Famille("cnews", "CNews"),
        Famille("cnewsprime", "CNEWS PRIME"),
        Famille("rt", "RT"),
        Famille("rtnews", "RT News"),
        Famille("rtuk", "RT UK"),
        Famille("rtenglish", "RT English"),
        Famille("rtarabic", "RT Arabic"),
        Famille("rtfrance", "RT France"),
        Famille("rtde", "RT DE"),
        Famille("rtdeutsch", "RT Deutsch"),
        Famille("rtgermany", "RT Germany"),
        Famille("rtenespanol", "RT en Espanol"),
        Famille("rtespanol", "RT Espanol"),
        Famille("rtspanish", "RT Spanish"),
        Famille("rtrussian", "RT Russian (flux RT)", debut = true),
        Famille("russiatoday", "Russia Today", debut = true),
        Famille("rusiatoday", "Rusia Today", debut = true),
        Famille("rtdocumentary", "RT Documentary (PL ; extension de marque)"),
        Famille("rtdocumentry", "RT Documentary (graphie du flux)"),
        Famille("rtdoc", "RT Doc"),
        Famille("rtdocenglish", "RT Doc (id de guide)"),
        Famille("rtamerica", "RT America (extension de marque)"),
        Famille("rtrplaneta", "RTR Planeta"),
        Famille("tvci", "TV Centre International"),
        Famille("tvcentreinternational", "TV Centre International"),
        Famille("ntvmir", "NTV Mir"),
        Famille("pervyykanal", "Pervyi Kanal (id de guide PervyyKanal.ru)"),
        Famille("pervyikanal", "Pervyi Kanal"),
        Famille("channelonerussia", "Channel One Russia"),
        Famille("pervyikanalevropa", "Pervyi Kanal Evropa"),
        Famille("tvzvezda", "Tvzvezda"),
        Famille("krasnayazvezda", "Krasnaya Zvezda"),
        Famille("russia1", "Rossiya 1 (id de guide Russia1.ru)"),
        Famille("rossiya1", "Rossiya 1"),
        Famille("russia24", "Rossiya 24 (id de guide Russia24.ru)"),
        Famille("rossiya24", "Rossiya 24"),
        Famille("rossija24", "Rossija 24"),
        Famille("belarus24", "Belarus 24"),
        Famille("soyuztv", "Soyuz TV"),
        Famille("almanar", "Al Manar"),
        Famille("almanarplus6h", "Al Manar +6H"),
        Famille("almanartv", "Al Manar TV"),
        Famille("alaqsatv", "Al-Aqsa TV"),
        Famille("alaqsa", "Al-Aqsa"),
        Famille("alaqsalive", "Al Aqsa Live"),
        Famille("alaqsasatellitetelevision", "Al-Aqsa Satellite Television"),
        Famille("hamastv", "Hamas TV"),
        Famille("yarmouk2tv", "Yarmouk 2 TV"),
        Famille("yarmouk2", "Yarmouk 2"),
        Famille("presstv", "Press TV"),
        Famille("alnujabatv", "Al-Nujaba TV"),
        Famille("alnujaba", "Alnujaba"),
        Famille("perviykanalinmoldova", "Perviy Kanal in Moldova"),
        Famille("perviykanalmoldova", "Perviy Kanal Moldova"),
        Famille("primulinmoldova", "Primul in Moldova"),
        Famille("firstinmoldova", "First in Moldova"),
        Famille("firstchannelmoldova", "First Channel Moldova"),
        Famille("primulkanalmoldova", "Primul Kanal Moldova"),
        Famille("ntvmoldova", "NTV Moldova"),
        Famille("orheitv", "Orhei TV"),
        Famille("televiziuneaorhei", "Televiziunea Orhei"),
        Famille("peacetvurdu", "Peace TV Urdu"),
        Famille("peacetvenglish", "Peace TV English"),
        // Noms en alphabet cyrillique, arabe ou persan.
        Famille("\u043f\u0435\u0440\u0432\u044b\u0438\u043a\u0430\u043d\u0430\u043b", "Pervyi Kanal (cyrillique)"),
        Famille("\u043f\u0435\u0440\u0432\u044b\u0438\u043a\u0430\u043d\u0430\u043b\u0435\u0432\u0440\u043e\u043f\u0430", "Pervyi Kanal Evropa (cyrillique)"),
        Famille("\u043f\u0435\u0440\u0432\u044b\u0438\u043a\u0430\u043d\u043f\u043b\u0435\u0432\u0440\u043e\u043f\u0430", "Pervyi Kanal Evropa (graphie du flux)"),
        Famille("\u0440\u0442\u0440\u043f\u043b\u0430\u043d\u0435\u0442\u0430", "RTR Planeta (cyrillique)"),
        Famille("\u0440\u043e\u0441\u0441\u0438\u044f\u0440\u0442\u0440", "Rossiya RTR (cyrillique)"),
        Famille("\u043d\u0442\u0432", "NTV (cyrillique)"),
        Famille("\u043d\u0442\u0432\u043c\u0438\u0440", "NTV Mir (cyrillique)"),
        Famille("\u0442\u0432\u0446\u0435\u043d\u0442\u0440\u043c\u0435\u0436\u0434\u0443\u043d\u0430\u0440\u043e\u0434\u043d\u043e\u0435", "TV Centre International (cyrillique)"),
        Famille("\u0437\u0432\u0435\u0437\u0434\u0430", "Zvezda (cyrillique)"),
        Famille("\u0440\u043e\u0441\u0441\u0438\u044f1", "Rossiya 1 (cyrillique)"),
        Famille("\u0440\u043e\u0441\u0441\u0438\u044f24", "Rossiya 24 (cyrillique)"),
        Famille("\u0431\u0435\u043b\u0430\u0440\u0443\u0441\u044c24", "Belarus 24 (cyrillique)"),
        Famille("\u0441\u043e\u044e\u0437\u0442\u0432", "Soyuz (cyrillique)"),
        Famille("\u0631\u0648\u0633\u064a\u0627\u0627\u0644\u064a\u0648\u0645", "Russia Al-Yaum (arabe)"),
        Famille("\u0627\u0644\u0645\u0646\u0627\u0631", "Al-Manar (arabe)"),
        Famille("\u0642\u0646\u0627\u0629\u0627\u0644\u0627\u0642\u0635\u0649", "Al-Aqsa TV (arabe)"),
        Famille("\u067e\u0631\u0633\u062a\u06cc\u0648\u06cc", "Press TV (persan)"),
        Famille("channelone", "Channel One Russia (RU| seulement ; IR| CHANNEL ONE épargnée)", pays = listOf("RU")),
        // Familles sans nom : reconnues seulement par leur identifiant de guide.
        Famille("", "NTV (identifiant de guide NTV.ru, RU| seulement)", pays = listOf("RU"), ids = listOf("NTV.ru")),
        Famille("", "Zvezda (identifiant de guide Zvezda.ru, RU| seulement)", pays = listOf("RU"), ids = listOf("Zvezda.ru"))
    )

    val LISTE_INTEGREE: Liste = Liste(INTEGREES)

    val ECARTES_VIDE: Ecartes = Ecartes("", emptySet())

    /**
     * Example: " Abc.fr@SD" gives "abc.fr". Everything after the first '@' is dropped, then the
     * rest is lowercased.
     */
    internal fun cleId(id: String): String = id.trim().substringBefore('@').lowercase()

    // Découpage « CODE| » ou « CODE: » en tête d'un nom de chaîne : null si pas d'étiquette claire.
    fun etiquette(s: String?): String? {
        // Null or empty input has no label.
        if (s.isNullOrEmpty()) return null
        var t = s.trimStart()
        // A single leading '|' is skipped, so "| FR| x" is read like "FR| x".
        if (t.startsWith("|")) t = t.substring(1).trimStart()
        var i = 0
        // The scan stops at the first '|' or ':' and never goes past index 8. A separator at index
        // 9 or later leaves i at 9, which is rejected just below.
        while (i < t.length && i <= 8 && t[i] != '|' && t[i] != ':') i++
        if (i >= t.length || i == 0 || i > 8) return null
        val code = t.substring(0, i).trim()
        if (t[i] == '|') {
            // After '|', the code may contain letters, digits, '+' and '-', but must not start or
            // end with '-'. Example: "us-ca | x" gives "US-CA".
            if (code.isEmpty() || code[0] == '-' || code.last() == '-') return null
            if (!code.all { it.isLetterOrDigit() || it == '+' || it == '-' }) return null
        } else {
            // After ':', only 2 or 3 uppercase letters are accepted. "FR: Info" gives "FR", while
            // "fr: Info" or "Note: x" gives null.
            if (code.length !in 2..3) return null
            if (!code.all { it in 'A'..'Z' }) return null
        }
        return code.uppercase()
    }

    // Ajoute aux familles intégrées celles du serveur qui n'y sont pas déjà (comparées par leur description).
    fun fusion(integrees: List<Famille>, serveur: List<Famille>?): Liste {
        // A null or empty server list yields the built-in families only. Otherwise built-ins come
        // first, followed by server families in their own order.
        if (serveur.isNullOrEmpty()) return Liste(integrees)
        val tout = ArrayList<Famille>(integrees.size + serveur.size)
        tout.addAll(integrees)
        val vues = HashSet<String>()
        for (f in integrees) vues.add(f.toString())
        for (f in serveur) {
            // vues keeps growing while the loop runs, so duplicates within the server list itself
            // are dropped too.
            if (vues.add(f.toString())) tout.add(f)
        }
        return Liste(tout)
    }

    /**
     * The name must be between min and 60 characters and must stay unchanged by EpgNoms.nom, i.e.
     * already normalised.
     */
    fun nomValable(s: String, min: Int): Boolean =
        s.length in min..60 && EpgNoms.nom(s) == s

    /**
     * Allows 2 to 8 characters from A-Z, 0-9, '-' and '+', with no hyphen at either end. Values
     * are uppercased before this check.
     */
    internal fun paysValable(s: String): Boolean =
        s.length in 2..8 && s[0] != '-' && s.last() != '-' &&
            s.all { it in 'A'..'Z' || it in '0'..'9' || it == '-' || it == '+' }

    /**
     * Allows 3 to 80 characters with no whitespace and no control character below a space.
     */
    internal fun idValable(s: String): Boolean =
        s.length in 3..80 && s.none { it.isWhitespace() || it < ' ' }

    // Une entrée du JSON : null si elle est mal formée.
    private fun entree(x: JV?): Famille? {
        // Anything that is not an object is rejected. A present field of the wrong type rejects
        // the whole entry.
        val obj = x as? JObj ?: return null

        // Liste de chaînes facultative : vide si absente, null si invalide ou trop longue.
        fun liste(cle: String, max: Int, ok: (String) -> Boolean, majuscules: Boolean): List<String>? {
            val jv = obj.v[cle] ?: return emptyList()
            val arr = jv as? JArr ?: return null
            if (arr.v.size > max) return null
            val res = ArrayList<String>(arr.v.size)
            for (e in arr.v) {
                var s = (e as? JStr)?.v
                if (s != null && majuscules) s = s.trim().uppercase()
                if (s == null || !ok(s)) return null
                res.add(s)
            }
            return res
        }

        // nom is required and must be a string, but it may be empty; that case is handled below.
        val nom = (obj.v["nom"] as? JStr)?.v ?: return null
        val debut = when (val d = obj.v["debut"]) {
            null -> false
            is JBool -> d.v
            else -> return null
        }
        // The label defaults to nom and is cut to 80 characters.
        val libelle = when (val l = obj.v["libelle"]) {
            null -> nom
            is JStr -> l.v.take(80)
            else -> return null
        }
        val ex = liste("exclusions", EXCLUSIONS_MAX, { nomValable(it, NOM_MIN) }, false) ?: return null
        val pays = liste("pays", PAYS_MAX, ::paysValable, true) ?: return null
        val ids = liste("ids", IDS_MAX, ::idValable, false) ?: return null
        // An empty nom is accepted only as an exact rule with at least one id. A non-empty nom
        // must pass nomValable with the minimum for its mode.
        if (nom.isEmpty()) {
            // Sans nom, seule une famille exacte par identifiants a un sens.
            if (ids.isEmpty() || debut) return null
        } else if (!nomValable(nom, if (debut) NOM_MIN_DEBUT else NOM_MIN)) {
            return null
        }
        return Famille(nom, libelle, debut, ex, pays, ids)
    }

    /**
     * Returns null for null or oversized text, a root that is not an object, a format other than
     * 1, no familles array, more than FAMILLES_MAX entries, or when every entry was rejected. An
     * empty familles array gives an empty Lecture, not null. Example: 3 entries with 1 bad one
     * give 2 families and ignorees = 1.
     */
    fun lireDetail(json: String?): Lecture? {
        if (json == null || json.length > TAILLE_MAX) return null
        val obj = JsonMini.lireOuNull(json) as? JObj ?: return null
        if ((obj.v["format"] as? JNum)?.enLong() != 1L) return null
        val arr = obj.v["familles"] as? JArr ?: return null
        if (arr.v.size > FAMILLES_MAX) return null
        val familles = ArrayList<Famille>(arr.v.size)
        var ignorees = 0
        for (x in arr.v) {
            val f = entree(x)
            if (f == null) ignorees++ else familles.add(f)
        }
        if (familles.isEmpty() && ignorees > 0) return null
        return Lecture(familles, ignorees)
    }

    /**
     * Same checks, but the count of rejected entries is dropped.
     */
    fun lire(json: String?): List<Famille>? = lireDetail(json)?.familles

    // Retire de l'ordre d'origine les éléments bloqués ; sans aucun blocage, la liste est rendue telle quelle.
    fun <T> filtrer(
        liste: Liste,
        l: List<T>,
        titre: (T) -> String?,
        ext: (T) -> String?,
        bloques: MutableList<T>? = null,
        categorie: ((T) -> String?)? = null
    ): List<T> {
        // The category is wrapped in a lambda, and Origine only calls it when a family with a
        // country list has to be checked. Items that never meet such a family never compute their
        // category.
        fun b(x: T): Boolean {
            val cat: () -> String? = if (categorie == null) SANS_CATEGORIE else ({ categorie(x) })
            return liste.chercher(titre(x), ext(x), cat) != null
        }

        // A first pass finds the first blocked item without allocating. If there is none, the very
        // same list instance is returned.
        var premier = -1
        for (i in l.indices) {
            if (b(l[i])) {
                premier = i
                break
            }
        }
        if (premier < 0) return l
        val res = ArrayList<T>(l.size)
        for (i in 0 until premier) res.add(l[i])
        for (i in premier until l.size) {
            val x = l[i]
            // The item at premier is already known to be blocked and is not tested again. Kept and
            // blocked items both keep their original order.
            if (i != premier && !b(x)) res.add(x) else bloques?.add(x)
        }
        return res
    }

    /**
     * Earlier ids are merged in only when garderAnciens is set and the account is the same; a
     * change of account starts from trouves alone.
     */
    fun ecartes(avant: Ecartes, compte: String, trouves: Collection<String>, garderAnciens: Boolean): Ecartes {
        val ids = HashSet(trouves)
        if (garderAnciens && avant.compte == compte) ids.addAll(avant.ids)
        if (ids.isEmpty()) {
            // avant is returned as is only when it already belongs to this account and is empty.
            // Otherwise a new empty record for the account is created.
            return if (avant.compte != compte || avant.ids.isNotEmpty()) Ecartes(compte, emptySet()) else avant
        }
        // The returned set is a read-only view over the new copy, so later changes to trouves do
        // not reach it.
        return Ecartes(compte, Collections.unmodifiableSet(ids))
    }

    class Ecartes(val compte: String, val ids: Set<String>)

    class Lecture(val familles: List<Famille>, val ignorees: Int)

    /**
     * Lookup index built once from the families. Lookups only read it afterwards.
     */
    class Liste(val familles: List<Famille>) {
        /**
         * Hash of all family descriptions in order. The same families in the same order give the
         * same value, but distinct lists can collide.
         */
        val empreinte: Int = familles.joinToString("|") { it.toString() }.hashCode()
        private val exactes = HashMap<String, ArrayList<Famille>>()
        private val debuts = ArrayList<Famille>()
        private val parId = HashMap<String, ArrayList<Famille>>()

        init {
            for (f in familles) {
                // Families without a name are indexed only by identifier. A family with both a
                // name and ids is indexed both ways.
                if (f.nom.isNotEmpty()) {
                    if (f.debut) debuts.add(f) else exactes.getOrPut(f.nom) { ArrayList(1) }.add(f)
                }
                for (c in f.cles) parId.getOrPut(c) { ArrayList(1) }.add(f)
            }
        }

        /**
         * Exact matches are tried before prefix rules, and prefix rules are tried in list order.
         * The first family whose exclusions and countries pass is returned.
         */
        private fun parNom(n: String, o: Origine): Famille? {
            if (n.isEmpty()) return null
            exactes[n]?.let { l ->
                for (f in l) if (f.contient(n) && f.paysOk(o)) return f
            }
            for (f in debuts) if (f.contient(n) && f.paysOk(o)) return f
            return null
        }

        /**
         * Uses an origin with no title and no category, so it has no country codes. Families that
         * have a country list can never match here. n must already be normalised.
         */
        fun bloqueNom(n: String): Boolean = parNom(n, Origine(null, SANS_CATEGORIE)) != null

        fun bloque(titre: String?, ext: String? = null, categorie: String? = null): Boolean =
            famille(titre, ext, categorie) != null

        /**
         * A fixed category is wrapped in a lambda so it goes through the same lazy path as
         * filtrer.
         */
        fun famille(titre: String?, ext: String? = null, categorie: String? = null): Famille? =
            chercher(titre, ext, if (categorie == null) SANS_CATEGORIE else ({ categorie }))

        // D'abord par le nom affiché, puis par le nom tiré de l'identifiant de guide, enfin par l'identifiant lui-même.
        fun chercher(titre: String?, ext: String?, categorie: () -> String?): Famille? {
            // One Origine is shared by all three attempts, so country codes are computed at most
            // once per lookup.
            val origine = Origine(titre, categorie)
            if (!titre.isNullOrEmpty()) {
                parNom(EpgNoms.nom(titre), origine)?.let { return it }
            }
            // Identifiers of 2 characters or fewer are ignored entirely.
            if (!ext.isNullOrBlank() && ext.length > 2) {
                parNom(EpgNoms.nomDeId(ext), origine)?.let { return it }
                if (parId.isNotEmpty()) {
                    // An identifier match does not look at the family name at all; only the
                    // country check still applies.
                    parId[cleId(ext)]?.let { l ->
                        for (f in l) if (f.paysOk(origine)) return f
                    }
                }
            }
            return null
        }
    }

    // Codes pays d'une chaîne, tirés de l'étiquette du titre et de la catégorie ; calculés une seule fois.
    class Origine(private val titre: String?, private val categorie: () -> String?) {
        /**
         * Filled on the first call to codes() and returned as is afterwards.
         */
        private var c: Set<String>? = null

        fun codes(): Set<String> {
            c?.let { return it }
            val set = HashSet<String>(6)

            // Ajoute le code et, pour « XX-YY », aussi « XX ».
            fun tag(s: String?) {
                if (s == null) return
                set.add(s)
                val i = s.indexOf('-')
                if (i > 0) set.add(s.substring(0, i))
            }

            tag(etiquette(titre))
            // A category supplier that throws is treated as if there were no category.
            val cat = try {
                categorie()
            } catch (e: Exception) {
                null
            }
            if (!cat.isNullOrBlank()) {
                tag(etiquette(cat))
                // The code derived from the category is added as is, without the hyphen split done
                // by tag.
                EpgNoms.paysCategorie(cat)?.let { set.add(it) }
            }
            c = set
            return set
        }
    }
}
