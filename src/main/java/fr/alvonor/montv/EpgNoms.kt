package fr.alvonor.montv

import java.util.Locale

/**
 * Rapprochement des chaînes d'une liste avec celles des guides de programmes : noms ramenés à une
 * forme normale, pays déduits des identifiants et des catégories, repérage des événements en
 * direct dans les titres.
 */
object EpgNoms {

    /** Rangs renvoyés par [Table.cleRang]. */
    const val PAR_CASSE = 2
    const val PAR_CORRECTION = 3
    const val PAR_ID = 1
    const val PAR_NOM = 4

    /** Motifs renvoyés par [raison]. */
    const val R_EVENEMENT = 1
    const val R_EVT_AUCUN = 2
    const val R_EVT_FINI = 3
    const val R_INCONNU = 6
    const val R_INDISPONIBLE = 5
    const val R_SANS_SOURCE = 4

    const val SOURCE_VOISINS = ""

    /** Mots ignorés par [nom]. */
    private val BRUIT = hashSetOf(
        "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", ""
    )

    private val ALIAS_PAYS: Map<String, String> = mapOf(
        "" to "", "" to "", "" to "", "" to "", "" to "", "" to "",
        "" to "", "" to "", "" to ""
    )

    val VOISINS_FR: Set<String> = setOf("", "", "", "")

    val RELAIS_FR: Set<String> = setOf("", "")

    /** Étiquettes de catégorie qui ne désignent pas un pays. */
    private val CAT_GROUPES = hashSetOf(
        "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "", "18", "XXX", "", "",
        "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
        ""
    )

    /** Étiquettes de catégorie trop ambiguës pour valoir un pays à elles seules. */
    private val CAT_AMBIGUS = hashSetOf("", "", "", "", "", "", "", "", "")

    private val CAT_ALIAS: Map<String, String> = mapOf(
        "" to "", "" to "", "" to "", "" to "", "" to "", "" to "",
        "" to "", "" to "", "" to "", "" to "", "" to "", "" to "",
        "" to "", "" to "EE", "" to "", "" to "", "" to "", "" to "",
        "" to "", "" to "", "" to "", "" to "", "" to "", "" to "",
        "" to "", "" to "", "" to "", "" to "", "" to "", "" to ""
    )

    /** Codes pays ISO connus de la plateforme. */
    private val ISO: Set<String> by lazy {
        val set = Locale.getISOCountries().toHashSet()
        set.add("")
        set
    }

    /** Nom de pays en majuscules → code pays. */
    private val NOMS_PAYS: Map<String, String> = HashMap<String, String>().apply {
        fun p(code: String, vararg noms: String) {
            for (n in noms) put(n, code)
        }
        p("", "MOROCCO", "MAROC")
        p("", "ALGERIA", "ALGERIE")
        p("", "TUNISIA", "TUNISIE")
        p("", "EGYPT", "EGYPTE")
        p("", "SYRIA", "SYRIE")
        p("", "LEBANON", "LIBAN")
        p("", "", "IRAK")
        p("", "JORDAN", "JORDANIE")
        p("", "PALASTINA", "PALESTINE")
        p("", "MAURITANIA", "MAURITANIE")
        p("", "SUDAN", "SOUDAN")
        p("", "LIBYA", "LIBYE")
        p("", "SAUDIA ARABIA", "SAUDI ARABIA", "SAUDI", "")
        p("", "", "EMIRATES", "UNITED ARAB EMIRATES")
        p("", "OMAN")
        p("", "QATAR")
        p("", "", "KOWEIT")
        p("", "YEMEN")
        p("", "BAHRAIN")
        p("", "ARGENTINA", "ARGENTINE", "ARG")
        p("", "CHILE", "CHILI")
        p("", "COLOMBIA", "COLOMBIE")
        p("", "COSTA RICA")
        p("", "ECUADOR", "EQUATEUR")
        p("", "GUATEMALA")
        p("", "HONDURAS")
        p("", "PUERTO RICO")
        p("", "EL SALVADOR", "SALVADOR")
        p("", "MEXICO", "MEXIQUE")
        p("", "NICARAGUA")
        p("", "PANAMA")
        p("", "PERU", "PEROU")
        p("", "R DOMINICANA", "DOMINICANA", "DOMINICAN REPUBLIC", "REPUBLICA DOMINICANA")
        p("", "URUGUAY")
        p("", "VENEZUELA")
        p("", "PARAGUAY")
        p("", "BOLIVIA")
        p("", "HAITI")
        p("", "MAURITIUS", "MAURICE")
        p("", "SOMALI", "SOMALIA", "SOMALIE")
        p("", "ETHOPIA", "ETHIOPIA", "ETHIOPIE")
        p("", "NIGERIA")
        p("", "GHANA")
        p("", "KENYA")
        p("", "SENEGAL")
        p("", "CAMEROON", "CAMEROUN")
        p("", "IVORY COAST", "COTE D IVOIRE", "COTE DIVOIRE")
        p("", "SOUTH AFRICA")
        p("", "TANZANIA")
        p("", "LUXEMBOURG")
        p("", "NETHERLANDS", "NEDERLAND", "HOLLAND")
        p("", "IRELAND", "IRLANDE")
        p("", "IRAN", "PERSIA")
        p("", "CHINA", "CHINE")
        p("", "HONGKONG", "HONG KONG")
        p("", "INDIA", "INDE")
        p("", "PAKISTAN")
        p("", "BANGLADESH")
        p("", "")
        p("", "KOSOVO", "KOSOVA")
        p("", "MONTENEGRO", "CRNA GORA")
        p("", "BOSNIA", "BOSNIE")
        p("", "SOUTH KOREA", "KOREA", "COREE")
        p("", "SLOVENIA", "SLOVENIE")
        p("", "LATVIA", "LETTONIE")
        p("", "VIETNAM", "")
        p("", "SURINAME", "SURINAM")
        p("", "KAZACHSTAN", "KAZAKHSTAN")
        p("", "FRANCE")
        p("", "", "BELGIQUE", "BELGIE")
        p("", "SWITZERLAND", "SUISSE", "SCHWEIZ")
        p("", "GERMANY", "DEUTSCHLAND", "ALLEMAGNE")
        p("", "AUSTRIA", "OSTERREICH")
        p("", "ITALY", "ITALIA", "ITALIE")
        p("", "SPAIN", "ESPANA", "ESPAGNE")
        p("", "PORTUGAL")
        p("", "POLAND", "POLSKA", "POLOGNE")
        p("", "ALBANIA", "ALBANIE")
        p("", "BULGARIA", "BULGARIE")
        p("", "ROMANIA", "ROUMANIE")
        p("", "SERBIA", "SERBIE", "")
        p("", "CROATIA", "CROATIE", "HRVATSKA")
        p("", "HUNGARY", "HONGRIE")
        p("", "MACEDONIA", "MACEDOINE")
        p("", "RUSSIA", "RUSSIE")
        p("", "UKRAINE")
        p("", "TURKIYE", "TURKEY", "TURQUIE")
        p("", "GREECE", "GRECE")
        p("", "CANADA")
        p("", "AUSTRALIA", "AUSTRALIE")
        p("", "NEW ZEALAND")
        p("", "PHILIPPINES")
        p("", "THAILAND", "THAILANDE")
        p("", "INDONESIA", "INDONESIE")
        p("", "MALAYSIA", "MALAISIE")
        p("", "SINGAPORE", "SINGAPOUR")
        p("", "JAPAN", "JAPON")
        p("", "TAIWAN")
        p("", "MALTA", "MALTE")
        p("", "ARMENIA", "ARMENIE")
        p("", "AFGHANISTAN")
        p("", "FINLAND", "FINLANDE")
        p("", "LITHUANIA", "LITUANIE")
        p("", "AZERBAYCAN", "AZERBAIJAN")
        p("", "BELARUS")
        p("", "GEORGIA", "GEORGIE")
        p("", "UZBEKISTAN")
        p("", "TAJIKISTAN")
        p("EE", "ESTONIA", "ESTONIE")
        p("", "NEPAL")
        p("", "SWEDEN", "SUEDE", "SVERIGE")
        p("", "NORWAY", "NORVEGE", "NORGE")
        p("", "DENMARK", "DANEMARK", "DANMARK")
        p("", "ICELAND", "ISLANDE")
        p("", "CZECH", "CZECHIA", "CESKO")
        p("", "SLOVAKIA", "SLOVAQUIE")
        p("", "CYPRUS", "CHYPRE")
        p("", "UNITED KINGDOM", "GREAT BRITAIN", "ENGLAND")
        p("", "", "UNITED STATES")
        p("", "BRAZIL", "BRASIL", "BRESIL")
    }

    /** Motifs de catégorie écartés par [categorieExclue]. */
    private val EXCLUES: List<String> = listOf(
        "", "24/7", "247", "LUXPLAY", "PREMIUM PLAY", "CANAL PLAY",
        "CARIB", "CARAIB", "ANTILLES", "AFRIQUE", "AFRICA", "REUNION", "OUTRE", "REPLAY", "MOVIES & SERIES",
        "", "EVENT", "NETFLIX", "PLEX"
    )

    val EPGSHARE: Map<String, String> = mapOf(
        "" to "", "" to "", "" to "",
        "" to "", "" to "", "" to "", "" to "",
        "" to "", "" to "", "" to "", "" to "",
        "" to ""
    )

    /** Mots d'état d'un direct, retirés du texte d'un événement. */
    private val ETATS: Set<String> = setOf("END", "ENDED", "NEXT", "LIVE", "NOW", "ALL", "UPCOMING", "SOON", "LIVE NOW")

    private val MOIS: Set<String> = setOf("", "", "", "", "", "", "", "", "", "", "", "")

    /** Titre reconnu d'une chaîne : pays et nom normalisé. */
    class Entree(val pays: String, val nom: String)

    /**
     * Source du guide. [canaux] : identifiant de chaque chaîne et ses noms. [pays] : sert de pays
     * si l'identifiant n'en précise pas.
     */
    class Source(val nom: String, val pays: String?, val canaux: List<Canal>)

    class Canal(val cle: String, val id: String, val noms: List<String>)

    /**
     * Événement direct reconnu dans un titre. texte = intitulé propre (vide si absent) ;
     * heure = heure ou date lue dans le titre (vide si inconnue) ; aucun = « pas de direct en cours » ;
     * fini = le direct est terminé.
     */
    class Evt(val texte: String, val heure: String, val aucun: Boolean, val fini: Boolean)

    /** Table d'identité : plusieurs sources, une seule liste unifiée. */
    class Table {
        var corrections = 0
            private set
        val idExact = HashMap<String, String>()
        private val idCasse = HashMap<String, String>()
        private val parNom = HashMap<String, String>()
        private val parCorr = HashMap<String, String>()

        /** Repli par nom pour les pays voisins, tiré de la source des voisins. */
        private val parNomVoisins = HashMap<String, String>()

        /** Repli id-affiché : « pays|nomid » → clé. */
        private val parNomId = HashMap<String, String>()

        /** Clés de toutes les sources ajoutées. */
        val connus = HashSet<String>()

        /** Sources ajoutées, dans l'ordre d'ajout ; la première gagne en cas de conflit. */
        val sources = ArrayList<Source>()

        /** Ajoute une source. Un id ou un nom porté par deux chaînes différentes de la même
         *  source devient ambigu (valeur vide). */
        fun ajouter(s: Source) {
            sources.add(s)
            val candidats = HashMap<String, String>()
            val parNomSrc = HashMap<String, String>()
            val parPaysNomId = HashMap<String, String>()
            for (c in s.canaux) {
                connus.add(c.cle)
                idExact.putIfAbsent(c.id, c.cle)
                val bas = c.id.lowercase(Locale.ROOT)
                val prec = candidats[bas]
                candidats[bas] = if (prec == null || prec == c.cle) c.cle else ""
                val p = paysId(c.id) ?: s.pays ?: continue
                for (n in c.noms) {
                    val key = nom(n)
                    if (key.length < 2) continue
                    val k = "$p|$key"
                    val prekey = parNomSrc[k]
                    parNomSrc[k] = if (prekey == null || prekey == c.cle) c.cle else ""
                }
                // Repli sur le nom porté par l'identifiant ; ambigu si deux chaînes de la source
                // ont ce nom.
                val nid = nomDeId(c.id)
                if (nid.length >= 3) {
                    val k = "$p|$nid"
                    val prev = parPaysNomId[k]
                    parPaysNomId[k] = if (prev == null || prev == c.cle) c.cle else ""
                }
            }
            for ((k, v) in candidats) idCasse.putIfAbsent(k, v)
            for ((k, v) in parNomSrc) parNom.putIfAbsent(k, v)
            for ((k, v) in parPaysNomId) parNomId.putIfAbsent(k, v)
            if (s.nom == "") {
                for ((k, v) in parNomSrc) {
                    if (k.startsWith("")) parNomVoisins.putIfAbsent(k, v)
                }
            }
        }

        /** Applique les corrections « pays|nom » → id de chaîne (une valeur vide empêche tout
         *  rapprochement par nom). */
        fun corriger(c: Map<String, Map<String, String>>) {
            parCorr.clear()
            corrections = 0
            for ((pays, renommages) in c) {
                for ((nom, cible) in renommages) {
                    if (cible.isEmpty()) {
                        parCorr["$pays|$nom"] = ""
                        corrections++
                        continue
                    }
                    val aff = idExact[cible] ?: continue
                    parCorr["$pays|$nom"] = aff
                    corrections++
                }
            }
        }

        /** Clé du guide seule — voir [cleRang]. */
        fun cle(ext: String?, e: Entree?): String? = cleRang(ext, e)?.first

        /**
         * Clé unifiée pour une chaîne, accompagnée de son RANG :
         * 1 = id exact, 2 = id (casse près), 3 = correction humaine, 4 = repli par nom ;
         * null si rien ne correspond.
         */
        fun cleRang(ext: String?, e: Entree?): Pair<String, Int>? {
            // 1) L'identifiant de la source, exact puis à casse près.
            if (ext != null && ext.isNotEmpty()) {
                idExact[ext]?.let { return it to PAR_ID }
                val bas = ext.lowercase(Locale.ROOT)
                idCasse[bas]?.takeIf { it.isNotEmpty() }?.let { return it to PAR_CASSE }
                // Un identifiant qui nomme un autre pays : seule une correction humaine compte.
                val paysExt = paysId(ext)
                if (e != null && paysExt != null && paysExt != e.pays &&
                    !(e.pays in VOISINS_FR && paysExt == "") &&
                    !(e.pays == "" && (paysExt == "" || paysExt == "" || paysExt in RELAIS_FR))
                ) return parCorr["${e.pays}|${e.nom}"]?.takeIf { it.isNotEmpty() }
                    ?.let { it to PAR_CORRECTION }
            }
            // 2) La correction humaine « pays|nom ».
            if (e == null) return null
            parCorr["${e.pays}|${e.nom}"]?.let {
                return if (it.isNotEmpty()) it to PAR_CORRECTION else null
            }
            // 3) Le repli par nom, dans le même pays.
            parNom["${e.pays}|${e.nom}"]?.let { return if (it.isNotEmpty()) it to PAR_NOM else null }
            // 4) Les pays voisins : repli sur les noms de la source des voisins.
            if (e.pays in VOISINS_FR) {
                parNomVoisins["" + e.nom]?.let { return if (it.isNotEmpty()) it to PAR_NOM else null }
            }
            // 5) Repli id-affiché : le nom tiré de l'identifiant.
            parNomId["${e.pays}|${e.nom}"]?.let { return if (it.isNotEmpty()) it to PAR_NOM else null }
            return null
        }

    }

    /** Exposants Unicode : « FM⁶⁴ » et « NGC H² HD » se lisent comme « FM64 » et « NGC H2 HD ». */
    private fun exposant(c: Char): Boolean =
        c in '\u1D2C'..'\u1D6A' || c in '\u1D9B'..'\u1DBF' || c in '\u2070'..'\u209F' ||
            c in '\u02B0'..'\u02FF' || c == '\u2C7D' || c in '\uA770'..'\uA77F'

    /**
     * Retire jusqu'à deux étiquettes de tête, d'au plus 8 caractères : « XX| » (lettres, chiffres,
     * « + » ou « - », sans tiret au bord) ou « ABC: » (2 ou 3 majuscules). Une barre seule en tête
     * est aussi retirée.
     */
    fun sansEtiquette(brut: String): String {
        var s = brut
        repeat(2) {
            val t = s.trimStart()
            if (t.isEmpty()) return t
            if (t[0] == '|') {
                s = t.substring(1)
                return@repeat
            }
            var i = 0
            while (i < t.length && i <= 8 && t[i] != '|' && t[i] != ':') i++
            if (i >= t.length || i == 0 || i > 8) return t
            val mot = t.substring(0, i).trim()
            if (t[i] == '|') {
                if (mot.isEmpty() || mot[0] == '-' || mot.last() == '-') return t
                for (c in mot) {
                    if (!(c.isLetterOrDigit() || c == '+' || c == '-')) return t
                }
            } else {
                if (mot.length !in 2..3) return t
                for (c in mot) if (c !in 'A'..'Z') return t
            }
            s = t.substring(i + 1)
        }
        return s.trimStart()
    }

    /** Forme normale d'un nom : sans étiquette, en minuscules, mots accolés, 60 caractères au plus. */
    fun nom(brut: String): String {
        var s = sansEtiquette(brut)
        if (s.isEmpty()) return ""
        // Exposants : une espace les sépare des caractères voisins (« FM⁶⁴ » → « FM ⁶⁴ ») avant
        // la décomposition, qui en fait des caractères ordinaires.
        if (s.any { it.code > 127 }) {
            val b = StringBuilder(s.length + 8)
            var dansExposant = false
            for (c in s) {
                val e = exposant(c)
                val mot = e || c.isLetterOrDigit()
                if (b.isNotEmpty() && mot && e != dansExposant) b.append(' ')
                b.append(c)
                dansExposant = e && mot
            }
            s = b.toString()
            s = java.text.Normalizer.normalize(s, java.text.Normalizer.Form.NFKD)
        }
        // « + » ferme le mot et s'écrit « plus » ; les accents (marques non espaçantes) sont
        // ignorés ; tout autre signe sépare les mots.
        val tampon = StringBuilder(s.length)
        val mot = StringBuilder(16)
        var premier = true
        fun finirMot() {
            if (mot.isEmpty()) return
            val m = mot.toString()
            mot.setLength(0)
            if (m in BRUIT) return
            // Certains premiers mots sont remplacés par « france3 ».
            tampon.append(if (premier && (m == "" || m == "")) "france3" else m)
            premier = false
        }
        for (c in s) {
            when {
                Character.getType(c) == Character.NON_SPACING_MARK.toInt() -> {}
                c.isLetterOrDigit() -> mot.append(c.lowercaseChar())
                c == '+' -> { finirMot(); tampon.append("plus") }
                else -> finirMot()
            }
        }
        finirMot()
        return tampon.toString().let { if (it.length > 60) it.substring(0, 60) else it }
    }

    /** Nom tiré d'un identifiant : sans la partie « @… », sans le suffixe de pays final, « . » et
     *  « _ » changés en espaces. */
    fun nomDeId(id: String): String {
        var s = id.trim()
        s = s.substringBefore('@')
        val pointExt = s.lastIndexOf('.')
        if (pointExt > 0 && paysId(s) != null) s = s.substring(0, pointExt)
        val s2 = buildString(s.length) {
            for (c in s) when (c) {
                '.', '_' -> append(' ')
                else -> append(c)
            }
        }
        return nom(s2)
    }

    /** Code pays à deux lettres majuscules, après alias ; null sinon. */
    private fun code(t: String): String? {
        var s = t.uppercase(Locale.ROOT)
        ALIAS_PAYS[s]?.let { s = it }
        if (s.length == 2 && s[0] in 'A'..'Z' && s[1] in 'A'..'Z') return s
        return null
    }

    /**
     * Le pays d'une chaîne, tiré d'une catégorie de la forme « CODE|suite ». null si rien
     * d'assez net. Un pays nommé en tête de la suite l'emporte sur un code de groupe ou ambigu.
     */
    fun paysCategorie(cat: String?): String? {
        if (cat == null || cat.isBlank()) return null
        val i = cat.indexOf('|')
        if (i !in 1..7) return null
        val code = cat.substring(0, i).trim().uppercase(Locale.ROOT)
        if (code.isEmpty() || code.length > 6 || ' ' in code) return null
        val nomme = paysNomme(cat.substring(i + 1))
        if (code in CAT_GROUPES) return nomme?.first
        val pays = CAT_ALIAS[code] ?: code.takeIf { it.length == 2 && it in ISO }
        if (code in CAT_AMBIGUS || pays == null) return nomme?.first
        if (nomme != null && nomme.first != pays && abrege(code, nomme.second)) return nomme.first
        return pays
    }

    /** Pays nommé par les un à trois premiers mots de [suite] : (code, nom lu). */
    private fun paysNomme(suite: String): Pair<String, String>? {
        val mots = motsMaj(suite, 3)
        for (n in minOf(3, mots.size) downTo 1) {
            val debut = mots.subList(0, n).joinToString(" ")
            NOMS_PAYS[debut]?.let { return it to debut }
        }
        return null
    }

    /** Le code est-il le début du nom ou ses initiales ? */
    private fun abrege(code: String, suite: String): Boolean {
        if (code.length < 2) return false
        val d = suite.replace(" ", "")
        if (d.startsWith(code)) return true
        return buildString { for (m in suite.split(*charArrayOf())) if (m.isNotEmpty()) append(m[0]) } == code
    }

    /** Pays d'un identifiant : le code après le dernier point, chiffres de fin ignorés. */
    fun paysId(id: String?): String? {
        if (id == null || id.isBlank()) return null
        val s = id.trim().substringBefore('@')
        val i = s.lastIndexOf('.')
        if (i < 0 || i == s.length - 1) return null
        return code(s.substring(i + 1).dropLastWhile { it.isDigit() })
    }

    /** Les [max] premiers mots en lettres ASCII, mis en majuscules, accents et exposants ignorés. */
    private fun motsMaj(brut: String, max: Int): List<String> {
        val mots = ArrayList<String>(max)
        val b = StringBuilder()
        for (c in java.text.Normalizer.normalize(brut, java.text.Normalizer.Form.NFKD)) {
            if (mots.size >= max) break
            when {
                Character.getType(c) == Character.NON_SPACING_MARK.toInt() || exposant(c) -> {}
                c in 'A'..'Z' || c in 'a'..'z' -> b.append(c.uppercaseChar())
                else -> { if (b.isNotEmpty()) { mots.add(b.toString()); b.setLength(0) } }
            }
        }
        if (b.isNotEmpty() && mots.size < max) mots.add(b.toString())
        return mots
    }

    /** Catégorie à écarter : elle contient l'un des motifs de [EXCLUES]. */
    fun categorieExclue(cat: String?): Boolean {
        if (cat.isNullOrEmpty()) return false
        val u = java.text.Normalizer.normalize(cat, java.text.Normalizer.Form.NFKD)
            .uppercase(Locale.ROOT)
        return EXCLUES.any { it in u }
    }

    fun entree(titre: String, categorie: String?): Entree? = entreePays(titre, paysPourNom(categorie))

    fun paysPourNom(categorie: String?): String? =
        if (categorieExclue(categorie)) null else paysCategorie(categorie)

    /** Entrée d'un titre de chaîne ; null sans pays, pour un séparateur « ### », un événement ou
     *  un nom trop court. */
    fun entreePays(titre: String, pays: String?): Entree? {
        if (pays == null) return null
        if (titre.indexOf("###") >= 0) return null
        if (evenement(titre) != null) return null
        val s = nom(titre)
        if (s.length < 2) return null
        return Entree(pays, s)
    }

    /**
     * Lit un fichier de corrections JSON (format 1) : pays → (nom normalisé → id). null si le
     * texte est trop long ou si une entrée est invalide.
     */
    fun lireCorrections(json: String): Map<String, Map<String, String>>? {
        if (json.length > 262144) return null
        val racine = JsonMini.lireOuNull(json) as? JObj ?: return null
        val format = racine.v["format"] as? JNum ?: return null
        if (format.enLong() != 1L) return null
        val corrections = racine.v["corrections"] as? JObj ?: return null
        val res = HashMap<String, Map<String, String>>()
        var total = 0
        for ((pays, valeur) in corrections.v) {
            if (code(pays) != pays) return null
            val noms = valeur as? JObj ?: return null
            val m = HashMap<String, String>()
            for ((nomLu, cible) in noms.v) {
                val id = (cible as? JStr)?.v ?: return null
                if (nomLu.isEmpty() || nomLu.length > 60) return null
                for (c in nomLu) if (c !in 'a'..'z' && c !in '0'..'9') return null
                if (id.length > 80) return null
                m[nomLu] = id
                if (++total > 4000) return null
            }
            res[pays] = m
        }
        return res
    }

    fun adresseEpgShare(fichier: String): String =
        "https://epgshare01.online/epgshare01/epg_ripper_" + fichier + ".xml.gz"

    /** Pays d'un nom de fichier : le nom sans ses chiffres de fin. */
    fun paysFichier(fichier: String): String? = code(fichier.dropLastWhile { it.isDigit() })

    /** Contient une heure « H:MM ». */
    private fun aHeure(c: String): Boolean {
        for (i in 1 until c.length - 2) {
            if (c[i] == ':' && c[i - 1].isDigit() && c[i + 1].isDigit() && c[i + 2].isDigit())
                return true
        }
        return false
    }

    /** Date chiffrée courte, ou nom de mois isolé accompagné de quelques chiffres. */
    private fun aDate(cu: String): Boolean {
        val u = cu.uppercase(Locale.ROOT)
        var chiffres = 0
        var seps = 0
        for (c in cu) when {
            c.isDigit() -> chiffres++
            c == '-' || c == '/' -> seps++
        }
        if (chiffres >= 6 && seps >= 2 && cu.length <= 12) return true
        return MOIS.any { m -> val i = u.indexOf(m); i >= 0 &&
            (i == 0 || !u[i - 1].isLetter()) &&
            (i + 3 == u.length || !u[i + 3].isLetter()) &&
            chiffres in 1..4 && cu.length <= 22 }
    }

    /** Segment court qui porte une heure ou une date. */
    private fun dateHeure(c: String): Boolean =
        c.length <= 24 && (aHeure(c) || aDate(c))

    /** « 17:15:00 » pour « 17:15 ». */
    private fun sansSecondes(c: String): String =
        c.trim().let { if (it.length >= 8 && it[it.length - 3] == ':' && it[it.length - 6] == ':'
            && it.takeLast(2).all(Char::isDigit)) it.dropLast(3) else it }

    /** Espaces, tabulations et « _ » successifs ramenés à une seule espace. */
    private fun propre(c: String): String {
        val b = StringBuilder(c.length)
        var trou = false
        for (x in c) {
            if (x == ' ' || x == '\t' || x == '_') { if (!trou && b.isNotEmpty()) b.append(' '); trou = true }
            else { b.append(x); trou = false }
        }
        return b.toString().trim().trim(*charArrayOf()).trim()
    }

    /** Segment qui n'est qu'une étiquette (exclusivité, qualité entre parenthèses…). */
    private fun etiquette(p: String): Boolean {
        val pu = p.uppercase(Locale.ROOT)
        if ("EXCLUSIVE" in pu) return true
        if (p.endsWith(")") && p.length <= 22) {
            val o = p.indexOf('(')
            if (o >= 0 && o < 4) return true // "(1080p)", "(24/7)", "(2V)", "(RO)"
        }
        return "" in pu && p.length <= 30 && "" !in pu && " - " !in pu
    }

    /**
     * Événement direct décrit par un titre de chaîne, ou null si le titre n'en décrit pas.
     * Les étiquettes et mots d'état sont retirés ; heures et dates sont regroupées à part.
     */
    fun evenement(brut: String): Evt? {
        val bu = brut.uppercase(Locale.ROOT)
        val differe = "" in bu
        if ("NO EVENT" in bu || "NO STREAM" in bu || "(2098-" in bu)
            return if (differe || '|' in brut) Evt("", "", true, false) else null
        val arobase = brut.indexOf(" @ ")
        if (arobase > 0) { // « Event @ 02:30 : Team A vs Team B »
            val apres = brut.substring(arobase + 3)
            val heureA = apres.substringBefore(" :").trim()
            if (aHeure(heureA)) {
                return Evt(propre(brut.substring(0, arobase)).take(90), heureA, false, false)
            }
        }
        val brutSplit = brut.split(*charArrayOf()).map { it.trim() }.filter { it.isNotEmpty() }
        val heure = StringBuilder()
        val parts = ArrayList<String>()
        var fini = false
        for (p in brutSplit) {
            val pu = p.uppercase(Locale.ROOT)
            if (pu in ETATS) {
                if (pu == "END" || pu == "ENDED") fini = true
                continue
            }
            if (etiquette(p)) continue
            if (dateHeure(p)) {
                if (heure.isNotEmpty()) heure.append(' ')
                heure.append(sansSecondes(p))
                continue
            }
            var q = p
            if (q.endsWith(")")) { // « Titre (15:00) » : l'heure entre parenthèses quitte le texte
                val o = q.lastIndexOf('(')
                if (o > 0 && dateHeure(q.substring(o + 1, q.length - 1))) {
                    if (heure.isEmpty()) heure.append(sansSecondes(q.substring(o + 1, q.length - 1)))
                    q = q.substring(0, o).trim()
                }
            }
            // Après ce mot-clé, seul ce qui suit le premier « - » est gardé.
            val qu = q.uppercase(Locale.ROOT)
            val bk = qu.indexOf("")
            if (bk >= 0) {
                val td = q.indexOf(" - ", bk)
                if (td > 0) q = q.substring(td + 3)
            }
            if (q.endsWith(")")) {
                val o = q.lastIndexOf('(')
                if (o >= 6) q = q.substring(0, o)
            }
            val clean = propre(q)
            if (clean.count { it.isLetter() } >= 3) parts.add(clean)
        }
        if (!differe && heure.isEmpty() && "" !in bu && "" !in bu || brutSplit.size < 2 && heure.isEmpty()) return null
        val texte = parts.take(2).joinToString("").take(90)
        if (texte.isEmpty() && heure.isEmpty()) return Evt("", "", true, false)
        return Evt(texte, heure.toString(), false, fini)
    }

    /** Motif (R_…) d'une chaîne de la télé. */
    fun raison(evt: Evt?, connu: Boolean, tableVide: Boolean, indisponible: Boolean): Int = when {
        evt?.aucun == true -> R_EVT_AUCUN
        evt?.fini == true -> R_EVT_FINI
        evt != null -> R_EVENEMENT
        tableVide -> R_INDISPONIBLE
        !connu -> R_SANS_SOURCE
        indisponible -> R_INDISPONIBLE
        else -> R_INCONNU
    }
}
