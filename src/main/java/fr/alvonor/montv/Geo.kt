/*
 * Geo turns free-form labels from Live and VOD category names into either a regional group key or
 * an ISO alpha-2 country code, and turns those keys back into display names and flag emoji. The
 * central path is resolve: it checks a hand-written alias table, then a stop list, then alpha-2
 * and alpha-3 codes from java.util.Locale, and last a table of normalized country names built from
 * Locale display names plus manual spellings. The Locale-based tables are lazy, so the first call
 * that needs them pays for building them, and after that they are shared by every caller. Keys
 * starting with "~" are custom keys that pass through, with the prefix removed only for display. A
 * parallel set of VOD tables maps language labels to names, flags, resource ids and country sets,
 * and each VOD lookup falls back to resolve when a label is not listed.
 */
package fr.alvonor.montv

import android.content.Context
import java.util.Locale

/**
 * Référentiel géographique : table pays (ISO) et regroupements régionaux,
 * partagés par les catalogues Live et VOD.
 */
object Geo {
    /** Regroupements régionaux/thématiques partagés entre les catalogues :
     *  clé stable + étiquette. */
    private val groupNames = mapOf(
        "ARAB" to "Monde arabe", "LATAM" to "Am\u00e9rique latine", "AFRICA" to "Afrique",
        "ASIA" to "Asie", "" to "Ex-Yougoslavie", "CARIB" to "Cara\u00efbes",
        "EUROPE" to "Europe", "NAMERICA" to "Am\u00e9rique du Nord",
        "NORDIC" to "Pays nordiques", "WORLD" to "International",
        "?" to "Autres cha\u00eenes", "XXX" to "Adultes"
    )
    /**
     * These constants are the stable group keys shared by groupNames, groupRes and groupFlags, and
     * alias maps free-form labels onto them; isGroup accepts all of them except OTHER and ADULT.
     */
    const val ARAB = "ARAB"
    const val LATAM = "LATAM"
    const val AFRICA = "AFRICA"
    const val ASIA = "ASIA"
    const val EXYU = ""
    const val CARIB = "CARIB"
    const val EUROPE = "EUROPE"
    const val NAMERICA = "NAMERICA"
    const val NORDIC = "NORDIC"
    const val WORLD = "WORLD"
    const val OTHER = "?"
    const val ADULT = "XXX"

    /**
     * Built once on first use and shared by isCountry, resolve and the nameToIso builder, so all
     * three agree on which two-letter codes exist.
     */
    private val iso2: Set<String> by lazy {
        Locale.getISOCountries().toHashSet().also { it.add("") }
    }

    /** Code ISO alpha-3 (majuscules) → alpha-2. */
    private val iso3: Map<String, String> by lazy {
        val map = HashMap<String, String>()
        for (s in Locale.getISOCountries()) {
            try {
                // Locale.getISO3Country throws MissingResourceException when a country has no
                // three-letter code; the catch skips that country so one failure does not abort
                // the table. Example: Locale("", "FR").getISO3Country() gives "FRA", stored as
                // "FRA" → "FR".
                map[Locale("", s).getISO3Country().uppercase(Locale.ROOT)] = s
            } catch (e: Exception) {
            }
        }
        map
    }

    /** Libellés libres → clé de groupe ou code pays. */
    private val alias: Map<String, String> = run {
        // Later put calls overwrite earlier ones for the same label, so call order decides any
        // label listed under two keys. resolve looks labels up as given after trimming, without
        // changing case, so only tokens matching these keys exactly are found.
        val map = HashMap<String, String>()
        fun put(key: String, vararg names: String) {
            for (n in names) map[n] = key
        }
        put(ARAB, "", "", "ARAB", "ARABIC", "ARABE", "ARABIA", "ARABS")
        put(LATAM, "LAT", "LATAM", "LATINO", "LATIN", "LATINA", "LATINOS")
        put(AFRICA, "", "AFRICA", "AFRIQUE", "AFRIKA", "AFRICAN")
        put(ASIA, "ASIA", "ASIE", "ASIAN", "ASIEN")
        put("", "", "", "", "", "BALKAN", "BALKANS")
        put(CARIB, "", "CARIB", "CARIBBEAN", "CARAIBES", "CARIBE")
        put(EUROPE, "", "", "EUROPE", "EUROPA")
        put(NAMERICA, "", "")
        put(NORDIC, "", "NORDIC", "SCANDINAVIA", "SCANDI", "NORDIQUE")
        put(WORLD, "INT", "INTL", "WORLD", "WW", "MONDE", "GLOBAL", "INTERNATIONAL")
        put(ADULT, "XXX", "ADULT", "ADULTS", "ADULTE", "ADULTES")
        put("", "", "ENGLAND", "")
        put("", "")
        put("", "")
        put("", "")
        put("", "", "")
        put("", "")
        put("", "")
        put("", "")
        put("", "")
        put("", "")
        put("", "")
        put("", "")
        put("", "")
        put("", "")
        put("", "")
        put("", "")
        put("", "")
        put("", "")
        put("", "")
        put("", "")
        put("", "")
        put("", "")
        map
    }

    /** Jetons qui ne désignent jamais un pays. */
    private val notCountry = setOf(
        "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "", ""
    )

    /**
     * Used both to split text into words and to replace separators with spaces, here and in
     * resolve, so stored names and looked-up tokens are normalized the same way.
     */
    private val nonLetter = Rx("")

    /** Nom de pays (plusieurs langues, normalisé) → code ISO alpha-2. */
    private val nameToIso: Map<String, String> by lazy {
        // For every alpha-2 code and each display locale in the inner list, the country's display
        // name is passed through Labels.plain and nonLetter runs are replaced with spaces. A
        // Locale failure leaves the name empty, and it is then dropped by the length check below.
        val map = HashMap<String, String>()
        for (s in iso2) {
            for (s1 in listOf("", "", "", "", "", "", "")) {
                var s2 = ""
                try {
                    s2 = Labels.plain(Locale("", s).getDisplayCountry(Locale(s1))).replace(nonLetter, " ").trim()
                } catch (e: Exception) {
                }
                // Names under 4 characters, or equal to the code itself, are skipped, and the
                // containsKey test keeps the first locale's entry, so earlier locales in the list
                // win when two countries share a name. countryAtStart applies the same 4-character
                // floor.
                if (s2.length >= 4 && s2 != s && !map.containsKey(s2)) map[s2] = s
            }
        }
        // Unlike the Locale loop, these manual entries overwrite whatever is already stored, so
        // they take precedence over generated names.
        fun put(iso: String, vararg names: String) {
            for (n in names) map[n] = iso
        }
        put("", "UNITED KINGDOM", "GREAT BRITAIN", "BRITAIN", "ENGLAND", "SCOTLAND", "WALES", "", "ANGLETERRE")
        put("", "", "UNITED STATES", "AMERICA")
        put("", "TURKEY", "TURKIYE", "TURQUIE", "TURKEI")
        put("", "CZECH", "CZECHIA", "CESKO", "CZECH REPUBLIC")
        put("", "MACEDONIA", "NORTH MACEDONIA", "MAKEDONIJA")
        put("", "BOSNIA", "BOSNA", "BOSNIE")
        put("", "KOSOVO", "KOSOVA")
        put("", "MONTENEGRO", "CRNA GORA")
        put("", "SOUTH KOREA", "KOREA", "COREE")
        put("", "RUSSIA", "RUSSIE", "")
        put("", "IRAN", "PERSIA")
        put("", "SYRIA", "SYRIE")
        put("", "NEDERLAND", "HOLLAND", "NETHERLANDS", "HOLLANDE")
        put("", "DEUTSCHLAND", "GERMANY", "ALLEMAGNE")
        put("", "ESPANA", "SPAIN", "ESPAGNE")
        put("", "ITALIA", "ITALY", "ITALIE")
        put("", "POLSKA", "POLAND", "POLOGNE")
        put("", "SUISSE", "SCHWEIZ", "SWITZERLAND", "SVIZZERA")
        put("", "BELGIE", "BELGIQUE", "", "BELGIEN")
        put("", "OSTERREICH", "AUSTRIA", "AUTRICHE")
        put("", "BRASIL", "BRAZIL", "BRESIL")
        put("", "SVERIGE", "SWEDEN", "SUEDE")
        put("", "DANMARK", "DENMARK", "DANEMARK")
        put("", "NORGE", "NORWAY", "NORVEGE")
        put("", "SUOMI", "FINLAND", "FINLANDE")
        put("", "HELLAS", "ELLADA", "GREECE", "GRECE")
        put("", "SHQIPERIA", "ALBANIA", "ALBANIE")
        put("", "MAROC", "MOROCCO", "MAROKKO")
        put("", "ALGERIE", "ALGERIA")
        put("", "TUNISIE", "TUNISIA")
        put("", "EGYPTE", "EGYPT", "MISR")
        put("", "LIBAN", "LEBANON")
        put("", "IRAK", "")
        put("", "SAUDI ARABIA", "SAUDIA ARABIA", "ARABIE SAOUDITE")
        put("", "EMIRATES", "UNITED ARAB EMIRATES", "EMIRATS")
        put("", "PALESTINE", "PALASTINA")
        put("", "KAZAKHSTAN", "KAZACHSTAN", "KAZAKSTAN")
        put("", "AZERBAIJAN", "AZERBAYCAN", "AZERBAIDJAN")
        put("", "HONGKONG", "HONG KONG")
        put("", "TAIWAN")
        put("", "SERBIA", "", "SERBIE")
        put("", "CROATIA", "HRVATSKA", "CROATIE")
        put("", "SLOVENIA", "SLOVENIJA", "SLOVENIE")
        put("", "HUNGARY", "MAGYARORSZAG", "HONGRIE")
        put("", "ROMANIA", "ROUMANIE")
        put("", "BULGARIA", "BULGARIE")
        put("", "UKRAINE", "UKRAINA")
        put("", "IRELAND", "IRLANDE", "EIRE")
        put("", "ETHIOPIA", "ETHOPIA")
        put("", "CABO VERDE", "CAPE VERDE", "CAP VERT")
        put("", "DOMINICANA", "DOMINICAN REPUBLIC", "REPUBLICA DOMINICANA")
        put("", "VIETNAM", "")
        put("", "SOMALIA", "SOMALIE")
        put("", "CHINA", "CHINE")
        put("", "JAPAN", "JAPON")
        put("", "INDIA", "INDE")
        put("", "PAKISTAN")
        put("", "")
        put("", "SOUTH AFRICA", "AFRIQUE DU SUD")
        put("", "NEW ZEALAND", "NOUVELLE ZELANDE")
        put("", "LUXEMBOURG", "LUXEMBURG")
        put("", "COTE D IVOIRE", "IVORY COAST")
        // The removal runs after every generated and manual entry is in place, so "ISLAND" cannot
        // resolve to a country through name lookup whatever the display locales produce.
        map.remove("ISLAND")
        map
    }

    /**
     * Only two-character keys present in iso2 count, so group keys such as ARAB or XXX and any "~"
     * custom key never count as countries.
     */
    fun isCountry(key: String) = key.length == 2 && key in iso2
    /**
     * OTHER and ADULT have labels in groupNames but are excluded here, so only the regional
     * buckets count as groups.
     */
    fun isGroup(key: String) = key in groupNames && key != OTHER && key != ADULT

    /** Résout un libellé en clé de groupe ou code pays ISO alpha-2 ;
     *  null si le libellé n'est pas reconnu comme pays. */
    fun resolve(token: String): String? {
        // Steps run in a fixed order and the first hit wins. Example: " ARABIC " trims to "ARABIC"
        // and hits alias, giving "ARAB". "FRA" misses alias and the stop list, has length 3, and
        // iso3 gives "FR". A blank token returns null at once.
        val s = token.trim()
        if (s.isEmpty()) return null
        alias[s]?.let { return it }
        // alias is checked before the stop list, so a token present in both still resolves; the
        // stop list only blocks the ISO-code and name steps.
        if (s in notCountry) return null
        if (s.length == 2 && s in iso2) return s
        // A three-letter token missing from iso3 is not rejected; it falls through to the name
        // lookup.
        if (s.length == 3) iso3[s]?.let { return it }
        // Unlike countryAtStart, resolve does not call Labels.plain here, so the token must
        // already be in the form the stored names use; only the nonLetter replacement is applied
        // to both sides.
        return nameToIso[s.replace(nonLetter, " ").trim()]
    }

    /** Nom de pays (1 à 3 mots) en tête du texte, le plus long d'abord. */
    fun countryAtStart(text: String): Named? {
        // The text is passed through Labels.plain, split on nonLetter and stripped of empty
        // pieces. The first three, then two, then one words are tried, joined by single spaces, so
        // a two-word name such as "SOUTH AFRICA" is matched before a one-word prefix could be.
        // Empty text gives no words, the loop does not run, and the result is null.
        val words = Labels.plain(text).split(nonLetter).filter { it.isNotEmpty() }
        for (n in minOf(3, words.size) downTo 1) {
            val phrase = words.take(n).joinToString(" ")
            // Phrases under 4 characters are skipped, matching the floor used when nameToIso was
            // built.
            if (phrase.length >= 4) nameToIso[phrase]?.let { return Named(it, phrase) }
        }
        return null
    }

    /** Vrai si les lettres du jeton abrègent la phrase (début collé ou initiales). */
    fun abbreviates(token: String, phrase: String): Boolean {
        // Only letters count, and the comparison is case-sensitive. Fewer than 2 letters always
        // gives false. Example: token "ALG." keeps "ALG", and "ALGERIE" starts with it, so the
        // result is true; otherwise the letters are compared with the first letters of the
        // phrase's pieces.
        val letters = token.filter { it.isLetter() }
        if (letters.length < 2) return false
        return phrase.replace(" ", "").startsWith(letters) ||
            phrase.split(*charArrayOf()).filter { it.isNotEmpty() }.joinToString("") { it.take(1) } == letters
    }

    fun liveCatHead(name: String): Labels.Head? {
        // A head whose token resolves is always kept. An unrecognized token is kept only if the
        // head is strong, at most 8 characters and without a space. Example: an unknown strong
        // "SPORTS" is kept, while "SPORTS HD" is rejected because of the space.
        val head = Labels.head(name) ?: return null
        return if (resolve(head.token) == null &&
            (!head.strong || head.token.length > 8 || ' ' in head.token)
        ) null else head
    }

    fun vodCatHead(name: String): Labels.Head? {
        // This differs from liveCatHead: a strong, purely alphabetic token of at most 5 characters
        // with no space is kept without any resolution, for example "MULTI". Any other head must
        // resolve.
        val head = Labels.head(name) ?: return null
        if (head.strong && head.token.length <= 5 && ' ' !in head.token && head.token.all { it.isLetter() }) {
            return head
        }
        return if (resolve(head.token) == null) null else head
    }

    /**
     * Custom keys are any token with "~" in front; both name overloads strip the prefix again, so
     * name(custom("FOO")) gives "FOO".
     */
    fun isCustom(key: String) = key.startsWith("~")
    fun custom(token: String) = "~$token"

    /** Nom de repli en français, pour les usages sans Context : clé de
     *  région, alpha-2 → nom de pays, ou préfixe « ~ » retiré. */
    fun name(key: String): String {
        // groupNames is checked first, so OTHER and ADULT get labels here even though isGroup
        // rejects them. A country whose French display name is empty, or whose lookup throws,
        // falls back to the raw key.
        groupNames[key]?.let { return it }
        return if (isCountry(key)) try {
            Locale("", key).getDisplayCountry(Locale.FRENCH).ifEmpty { key }
        } catch (e: Exception) {
            key
        }
        else if (isCustom(key)) key.substring(1) else key
    }

    /** Nom d'affichage contextuel : les clés de région passent par les
     *  ressources ; les pays par Locale (langue de l'app) ; le préfixe « ~ »
     *  est retiré ; les autres clés restent brutes. */
    private val groupRes: Map<String, Int> by lazy {
        // The map is lazy and keyed by the same twelve constants as groupNames, so both name
        // overloads cover the same keys; the R.string ids are only read on the first contextual
        // lookup.
        mapOf(
            ARAB to R.string.geo_groupe_arab, LATAM to R.string.geo_groupe_latam,
            AFRICA to R.string.geo_groupe_africa, ASIA to R.string.geo_groupe_asia,
            EXYU to R.string.geo_groupe_exyu, CARIB to R.string.geo_groupe_carib,
            EUROPE to R.string.geo_groupe_europe, NAMERICA to R.string.geo_groupe_namerica,
            NORDIC to R.string.geo_groupe_nordic, WORLD to R.string.geo_groupe_world,
            OTHER to R.string.geo_groupe_autres, ADULT to R.string.geo_groupe_adult
        )
    }

    fun name(c: Context, key: String): String {
        // The order is the same as in name(key): group keys go through groupRes and s, countries
        // use the app language from LangueApp.locale(c), and an empty or failing display name
        // falls back to the key.
        groupRes[key]?.let { return s(c, it) }
        return if (isCountry(key)) try {
            Locale("", key).getDisplayCountry(LangueApp.locale(c)).ifEmpty { key }
        } catch (e: Exception) {
            key
        }
        else if (isCustom(key)) key.substring(1) else key
    }

    /**
     * Fixed strings for group keys, which flag returns before trying the country computation.
     */
    private val groupFlags = mapOf(
        ARAB to "", LATAM to "", AFRICA to "",
        ASIA to "", EXYU to "", CARIB to "",
        EUROPE to "", NAMERICA to "",
        NORDIC to "", WORLD to "",
        OTHER to "", ADULT to ""
    )

    fun flag(key: String): String {
        groupFlags[key]?.let { return it }
        if (isCountry(key)) {
            // Décalage de 'A' vers le symbole indicateur régional 🇦.
            val o = 0x1F1A5
            // Each letter is shifted separately. Example: "FR" gives 'F' (70) + 0x1F1A5 = 0x1F1EB
            // and 'R' (82) + 0x1F1A5 = 0x1F1F7, and that pair is displayed as a flag. isCountry
            // has already limited the key to the two-letter codes in iso2, so no other characters
            // reach this arithmetic.
            return String(Character.toChars(key[0].code + o)) + String(Character.toChars(key[1].code + o))
        }
        // A key that is neither a group nor a country, custom keys included, gets no flag.
        return ""
    }

    /** Minuscules, puis majuscule initiale de chaque morceau non vide. */
    fun pretty(s: String): String = s.lowercase(java.util.Locale.ROOT)
        .split(*charArrayOf())
        .filter { it.isNotEmpty() }
        .joinToString(" ") { token ->
            token.replaceFirstChar { it.titlecase(java.util.Locale.ROOT) }
        }

    /** Libellé de langue VOD → nom d'affichage. */
    private val vodNames = mapOf<String, String>(
        "" to "Fran\u00e7ais", "" to "Anglais", "" to "Espagnol",
        "LAT" to "Espagnol (Am\u00e9rique latine)",
        "" to "Allemand", "" to "Italien", "" to "Portugais",
        "" to "Portugais (Br\u00e9sil)", "" to "N\u00e9erlandais",
        "" to "Belgique (n\u00e9erlandais)", "" to "Polonais",
        "" to "Russe", "" to "Arabe", "" to "Turc",
        "" to "Grec", "" to "Albanais", "" to "Roumain",
        "" to "Bulgare", "" to "Hongrois", "" to "Tch\u00e8que",
        "" to "Su\u00e9dois", "" to "Danois", "" to "Norv\u00e9gien",
        "" to "Finnois", "" to "Scandinave", "" to "Ex-Yougoslavie",
        "" to "Inde (hindi, tamoul, t\u00e9lougou\u2026)", "" to "Pakistan (ourdou)",
        "" to "Persan", "" to "H\u00e9breu", "" to "Philippin",
        "" to "Chinois", "" to "Japonais", "" to "Cor\u00e9en",
        "" to "Afrique", "" to "Somali", "" to "Maltais",
        "" to "Sport", "" to "Musique et concerts",
        "MULTI" to "Plusieurs langues", "" to "Netflix (plusieurs langues)",
        "" to "Ukrainien", "" to "Kurde", "" to "Arm\u00e9nien",
        "" to "", "" to "Vietnamien", "" to "Indon\u00e9sien"
    )
    /** Drapeau d'un libellé VOD (code ISO → drapeau calculé, sinon valeur fixe). */
    private val vodFlags = mapOf(
        "" to "", "" to "", "" to "",
        "LAT" to "", "" to "", "" to "", "" to "",
        "" to "", "" to "", "" to "", "" to "",
        "" to "", "" to "", "" to "", "" to "",
        "" to "", "" to "", "" to "", "" to "",
        "" to "", "" to "", "" to "", "" to "",
        "" to "", "" to "", "" to "", "" to "",
        "" to "", "" to "", "" to "", "" to "",
        "" to "", "" to "", "" to "", "" to "",
        "" to "", "" to "", "" to "",
        "" to "", "" to "",
        "" to "", "" to "", "" to "",
        "MULTI" to "", "" to "", "" to "",
        "" to ""
    )

    /** Ramène les variantes d'un libellé VOD à sa famille. */
    fun vodFamily(label: String): String = when (label) {
        "LATINO", "LA" -> "LAT"
        "EX" -> ""
        "GB" -> ""
        "IL" -> ""
        "QC" -> ""
        "SC" -> ""
        "UK" -> ""
        "US" -> ""
        "VF" -> ""
        "FRA" -> ""
        "FRE" -> ""
        "QFR" -> ""
        "USA" -> ""
        "VFF" -> ""
        "VFQ" -> ""
        else -> label
    }

    private val vodRes: Map<String, Int> by lazy {
        // Resource ids for VOD labels, consulted by the contextual vodName before falling back to
        // resolve; two entries reuse the group strings of groupRes.
        mapOf(
            "" to R.string.geo_langue_fr,
            "" to R.string.geo_langue_en,
            "" to R.string.geo_langue_es,
            "LAT" to R.string.geo_langue_lat,
            "" to R.string.geo_langue_de,
            "" to R.string.geo_langue_it,
            "" to R.string.geo_langue_pt,
            "" to R.string.geo_langue_br,
            "" to R.string.geo_langue_nl,
            "" to R.string.geo_langue_be,
            "" to R.string.geo_langue_pl,
            "" to R.string.geo_langue_ru,
            "" to R.string.geo_langue_ar,
            "" to R.string.geo_langue_tr,
            "" to R.string.geo_langue_gr,
            "" to R.string.geo_langue_al,
            "" to R.string.geo_langue_ro,
            "" to R.string.geo_langue_bg,
            "" to R.string.geo_langue_hu,
            "" to R.string.geo_langue_cz,
            "" to R.string.geo_langue_se,
            "" to R.string.geo_langue_dk,
            "" to R.string.geo_langue_no,
            "" to R.string.geo_langue_fi,
            "" to R.string.geo_langue_sca,
            "" to R.string.geo_groupe_exyu,
            "" to R.string.geo_langue_in,
            "" to R.string.geo_langue_pk,
            "" to R.string.geo_langue_ir,
            "" to R.string.geo_langue_isr,
            "" to R.string.geo_langue_ph,
            "" to R.string.geo_langue_cn,
            "" to R.string.geo_langue_jp,
            "" to R.string.geo_langue_kr,
            "" to R.string.geo_groupe_africa,
            "" to R.string.geo_langue_so,
            "" to R.string.geo_langue_mt,
            "" to R.string.geo_langue_spt,
            "" to R.string.geo_langue_mu,
            "MULTI" to R.string.geo_langue_multi,
            "" to R.string.geo_langue_nf,
            "" to R.string.geo_langue_ua,
            "" to R.string.geo_langue_ku,
            "" to R.string.geo_langue_am,
            "" to R.string.geo_langue_th,
            "" to R.string.geo_langue_vn,
            "" to R.string.geo_langue_id
        )
    }

    /**
     * vodFamily is not applied, so a variant label goes through resolve. Example: "LATINO" is not
     * in vodNames, but alias maps it to LATAM, and name gives "Amérique latine". A label found
     * nowhere is returned unchanged.
     */
    fun vodName(label: String): String =
        vodNames[label] ?: resolve(label)?.let { name(it) } ?: label

    /**
     * The lookup order is the same as in the version without Context, but it uses resource strings
     * and the app language.
     */
    fun vodName(c: Context, label: String): String =
        vodRes[label]?.let { s(c, it) } ?: resolve(label)?.let { name(c, it) } ?: label

    fun vodFlag(label: String): String {
        // A table value of two characters whose first is an uppercase letter is treated as a
        // country code and turned into a flag by flag; any other value is returned as it is.
        vodFlags[label]?.let { f ->
            return if (f.length == 2 && f[0] in 'A'..'Z') flag(f) else f
        }
        // ADULT is filtered out, so a label such as "XXX" resolves but gets an empty flag rather
        // than the group flag; an unrecognized label also gives "".
        return resolve(label)?.takeIf { it != ADULT }?.let { flag(it) } ?: ""
    }

    /**
     * A label counts as known if it, or its family from vodFamily, has a name in vodNames, or if
     * resolve recognizes it. Example: "LATINO" maps to the family "LAT", which vodNames lists, so
     * the result is true.
     */
    fun vodKnown(label: String): Boolean =
        vodNames.containsKey(label) || vodNames.containsKey(vodFamily(label)) || resolve(label) != null

    /** Codes pays associés à une famille de libellés VOD. */
    fun vodIso(label: String): Set<String> = when (vodFamily(label)) {
        "" -> setOf("")
        "" -> setOf("")
        "" -> setOf("", "")
        "" -> setOf("")
        "" -> setOf("")
        "" -> setOf("")
        "" -> setOf("")
        "" -> setOf("")
        "" -> setOf("")
        "" -> setOf("")
        "" -> setOf("")
        "" -> setOf("")
        "" -> setOf("")
        "" -> setOf("")
        "" -> setOf("")
        "" -> setOf("", "")
        "" -> setOf("", "", "", "", "", "", "", "", "", "")
        "" -> setOf("")
        "" -> setOf("")
        "" -> setOf("")
        "" -> setOf("")
        "" -> setOf("")
        "" -> setOf("")
        "" -> setOf("", "", "NN")
        "" -> setOf("", "")
        "" -> setOf("", "")
        "" -> setOf("")
        "" -> setOf("")
        "" -> setOf("")
        "" -> setOf("")
        "" -> setOf("")
        "" -> setOf("")
        "" -> setOf("")
        "" -> setOf("")
        "" -> setOf("")
        "" -> setOf("")
        "" -> setOf("", "")
        "LAT" -> setOf("")
        "" -> setOf("", "", "", "", "NN", "")
        "" -> setOf("", "", "", "", "", "")
        else -> emptySet()
    }

    /** Nettoie le nom d'affichage d'une catégorie puis applique les règles
     *  d'affichage selon la langue de l'app. */
    fun cleanName(s: String): String {
        // Matches of Labels.SUPER and of a second pattern become spaces, the ends are trimmed, and
        // the result goes to AffichageRegles.categorie with the app-language flag from
        // francaisApp.
        val t = Labels.SUPER.replace(s, " ").replace(Rx(""), " ").trim().trim(*charArrayOf())
        return AffichageRegles.categorie(t, francaisApp())
    }

    private fun francaisApp(): Boolean = runCatching {
        // This compares the language of the app locale with a fixed code; when no app context is
        // available, or the lookup throws, the answer defaults to true.
        Labels.contexteApp()?.let { LangueApp.locale(it).language == "" } ?: true
    }.getOrDefault(true)

    /**
     * Result of countryAtStart: iso is the resolved code, and phrase is the matched words joined
     * by single spaces, which can differ from the raw text in case of separators and punctuation.
     */
    class Named(val iso: String, val phrase: String)
}
