package fr.alvonor.montv

import java.text.Normalizer
import java.util.Locale

/**
 * Vérification légère que la catégorie déduite du NOM d'une chaîne correspond
 * bien au PAYS annoncé par son titre (réseau international en tête) ou par son
 * identifiant TVG.
 */
object VerifSource {
    /** Le titre n'étaye rien : on garde la catégorie par nom. */
    const val OK = 0

    /** Le TVG indique un autre pays, hors zone apparentée. */
    const val DOUTEUSE = 1

    /** Le titre annonce un réseau d'un autre pays : basculer dans cette région. */
    const val AUTRE_PAYS = 2

    private val INTERNATIONALES: List<Pair<String, String>> = listOf(
        "CNN INTERNATIONAL" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "BLOOMBERG" to "",
        "NEWSMAX" to "",
        "" to "",
        "" to "",
        "" to "",
        "BBC WORLD" to "",
        "" to "",
        "" to "",
        "GB NEWS" to "",
        // — arabe —
        "AL JAZEERA ENGLISH" to "",
        "AL JAZEERA" to "",
        "ALJAZEERA" to "",
        "NHK WORLD" to "",
        "" to "",
        "" to "",
        "TRT WORLD" to "",
        "ARIRANG" to "",
        // — allemand —
        "DW ENGLISH" to "",
        "DW NEWS" to "",
        "DEUTSCHE WELLE" to "",
        // — russe —
        "RT NEWS" to "",
        "RUSSIA TODAY" to "",
        "I24 NEWS ENGLISH" to "",
        "WION" to "",
        "" to "",
    )

    // Premier mot de chaque réseau : filtre rapide avant la comparaison complète.
    private val PREMIERS_MOTS: Set<String> = INTERNATIONALES.map { it.first.substringBefore(' ') }.toHashSet()

    // Marques NATIONALES qui encadrent un titre local (pas une chaîne étrangère).
    private val MARQUES_LOCALES: Set<String> = setOf("", "FRANCE", "FRANCAIS", "FRENCH", "", "VOSTFR")

    // Alias de codes côté TVG, ramenés à un code pays.
    private val ALIAS_TVG: Map<String, String> = mapOf("" to "", "" to "", "" to "")

    private val sep = Regex("")

    // Pays apparentés : un désaccord TVG à l'intérieur d'une même zone n'est pas
    // signalé.
    private val ZONES: List<Set<String>> = listOf(
        setOf("", "", "", "", ""),
        setOf("", ""),
        setOf("", ""),
        setOf("", ""),
        setOf("", ""),
    )

    /** Retire les accents/diacritiques. */
    private fun sansAccents(s: String): String =
        Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex(""), "")

    fun mots(titre: String): List<String> =
        sansAccents(titre).uppercase(Locale.ROOT).split(sep).filter { it.isNotEmpty() }

    /** Pays d'un réseau étranger ANNONCÉ dans le titre, ou null. Le réseau doit
     *  ouvrir le titre, exactement. */
    fun paysInternational(titre: String): String? {
        // Le réseau annonce le titre en tête : son nom est le PREMIER MOT.
        // Une marque nationale présente dans le titre le protège : il ne
        // signale alors pas d'autre pays.
        var fin = 0
        while (fin < titre.length && !titre[fin].isLetterOrDigit()) fin++
        var i = fin
        while (i < titre.length && titre[i].isLetterOrDigit()) i++
        if (i - fin !in 2..12 || titre.substring(fin, i).uppercase(Locale.ROOT) !in PREMIERS_MOTS) return null
        val m = mots(titre)
        if (m.isEmpty()) return null
        if (m.any { it in MARQUES_LOCALES }) return null
        for ((nom, pays) in INTERNATIONALES) {
            val w = nom.split(' ')
            if (m.size >= w.size && w.indices.all { m[it] == w[it] }) return pays
        }
        return null
    }

    /** Pays de la chaîne d'après son tvg-name/guide, ou null. */
    fun paysTvg(tvg: String?): String? {
        if (tvg.isNullOrBlank()) return null
        val base = tvg.trim().substringBefore('@')
        val parts = base.split(' ').filter { it.isNotEmpty() }
        if (parts.size < 2) return null
        // Le dernier jeton d'abord, le premier en repli.
        return paysTvgCode(parts.last()) ?: paysTvgCode(parts.first())
    }

    private fun paysTvgCode(code: String): String? {
        val code2 = code.uppercase(Locale.ROOT).let { ALIAS_TVG[it] ?: it }
        return if (code2.length == 2 && code2.all { it in 'A'..'Z' }) code2 else null
    }

    /**
     * Clé de SOURCE TVG : ce que le flux dit de LUI-MÊME (id guide, ou le bloc
     * éditeur d'un tvg-name brut). null quand elle n'existe pas.
     */
    fun cleTvg(tvg: String?): String? {
        if (tvg == null) return null
        val cle = tvg.trim().substringBefore('@').lowercase(Locale.ROOT)
        return if (cle.length >= 3 && '.' in cle) cle else null
    }

    /**
     * Verdict de cohérence du titre et du TVG vis-à-vis d'une catégorie déjà
     * choisie par le nom.
     */
    fun verdict(titre: String, tvg: String?, regionCategorie: String): Int {
        if (regionCategorie.length != 2) return OK
        val intl = paysInternational(titre)
        if (intl != null && intl != regionCategorie) return AUTRE_PAYS
        val signale = paysTvg(tvg) ?: return OK
        return if (signale == regionCategorie || memeZone(signale, regionCategorie)) OK else DOUTEUSE
    }

    private fun memeZone(a: String, b: String): Boolean {
        for (z in ZONES) if (a in z && b in z) return a != "" && b != ""
        return false
    }

    /**
     * Région RÉELLE d'une chaîne dont le nom a donné une catégorie régionale :
     * l'annonce du titre l'emporte quand ELLE désigne un autre pays. Le TVG n'y
     * intervient pas.
     */
    fun region(titre: String, regionCategorie: String): String {
        if (regionCategorie.length != 2) return regionCategorie
        val intl = paysInternational(titre) ?: return regionCategorie
        return if (intl == regionCategorie) regionCategorie else intl
    }

    /**
     * Place les entrées DOUTEUSES (verdict différent de OK) en queue, en gardant
     * l'ordre, quand bonnes et douteuses cohabitent ; sinon la liste est rendue
     * telle quelle.
     */
    fun <T> douteusesEnDernier(l: List<T>, verdictDe: (T) -> Int): List<T> {
        if (l.size < 2) return l
        val bonnes = ArrayList<T>()
        val douteuses = ArrayList<T>()
        for (x in l) {
            if (verdictDe(x) == OK) bonnes.add(x) else douteuses.add(x)
        }
        return if (douteuses.isNotEmpty() && bonnes.isNotEmpty()) bonnes + douteuses else l
    }

    /**
     * Rattache chaque groupe non officiel dont toutes les entrées portent une
     * même clé TVG au groupe officiel de même famille (avant un éventuel « / »)
     * dont c'est la clé TVG dominante. Une famille où deux groupes officiels
     * partagent la même clé est ignorée. Mutation en place, renvoie le nombre
     * de groupes déplacés.
     */
    fun <T> rattacher(
        groupes: LinkedHashMap<String, MutableList<T>>,
        officielle: (String) -> Boolean,
        tvgDe: (T) -> String?,
    ): Int {
        // Clé = famille de la feuille (avant un éventuel « / ») + TVG dominant.
        val ouvrantes = HashMap<String, String>()
        for ((clef, entrees) in groupes) {
            if (!officielle(clef)) continue
            val dominants = HashMap<String, Int>()
            for (e in entrees) {
                val cle = cleTvg(tvgDe(e))
                if (cle != null) dominants[cle] = (dominants[cle] ?: 0) + 1
            }
            val (tvg, _) = dominants.maxByOrNull { it.value } ?: continue
            val famille = clef.substringBefore('/')
            val famille2iso = famille + "|" + tvg
            if (famille2iso in ouvrantes) {
                // Deux officielles partagent famille + TVG : cible ambiguë, exclue.
                ouvrantes[famille2iso] = ""
            } else {
                ouvrantes[famille2iso] = clef
            }
        }
        if (ouvrantes.isEmpty()) return 0
        var deplacees = 0
        for (clef in groupes.keys.toList()) {
            if (officielle(clef)) continue
            val entrees = groupes[clef] ?: continue
            val iso = entrees.mapNotNull { cleTvg(tvgDe(it)) }.toSet()
            if (iso.size != 1) continue // méli-mélo réel : la curation tranche
            val targetKey = iso.first()
            val cible = ouvrantes[clef.substringBefore('/') + "|" + targetKey]
            if (cible.isNullOrEmpty() || cible == clef) continue // absente, ambiguë ou elle-même
            val migres = groupes.remove(clef)
            if (migres != null) {
                groupes[cible]?.addAll(migres)
                deplacees++
            }
        }
        return deplacees
    }
}
