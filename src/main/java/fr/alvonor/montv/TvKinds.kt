/*
 * Classifies a TV programme from its '|'-separated category field and its duration. classify folds
 * each category to lowercase text without accents, then typeOf maps each one to a type code
 * through an ordered chain of keyword tests, and the code ranked first in PRIORITY wins. For film,
 * series, documentary and youth types, genresOf gathers canonical genres from the GENRES table.
 * Categories that are neither generic nor empty markers are kept as labels. Every keyword list is
 * written in folded form, so input must pass through fold before it is matched, and nom turns a
 * type code into a localized name.
 */
package fr.alvonor.montv

import android.content.Context

import java.text.Normalizer
import java.util.Locale

/**
 * Classification des contenus TV.
 *
 * Trois signaux, à partir du champ de catégorie (une liste séparée par '|') :
 * un TYPE, des GENRES (déduits des catégories source), et des LABELS (vraies
 * catégories sources, catégories-fourre-tout exclues).
 */

object TvKinds {
    /**
     * The type codes are indexes into NAMES and NOMS_RES, which both list the names in order 0 to
     * 11, so a new code needs an entry at the same position in both lists.
     */
    const val AUTRE = 0
    const val FILM = 1
    const val SERIE = 2
    const val DOC = 3
    const val JEUNESSE = 4
    const val SPORT = 5
    const val INFO = 6
    const val MUSIQUE = 7
    const val DIVERT = 8
    const val MAG = 9
    const val ADULTE = 10
    const val VIDE = 11
    val NAMES = listOf(
        "autre", "film", "série", "documentaire", "jeunesse", "sport",
        "information", "musique", "divertissement", "magazine", "adulte", "vide"
    )
    private val NOMS_RES = intArrayOf(
        R.string.tvkind_autre, R.string.tvkind_film, R.string.tvkind_serie,
        R.string.tvkind_documentaire, R.string.tvkind_jeunesse, R.string.tvkind_sport,
        R.string.tvkind_information, R.string.tvkind_musique,
        R.string.tvkind_divertissement, R.string.tvkind_magazine,
        R.string.tvkind_adulte, R.string.tvkind_vide
    )
    /**
     * A code outside 0..11 gives null rather than an exception, for example nom(c, 12).
     */
    fun nom(c: Context, type: Int): String? = NOMS_RES.getOrNull(type)?.let { c.s(it) }

    /**
     * The result of classify, where genres hold canonical names and labels hold folded source
     * categories.
     */
    class Cls(val type: Int, val genres: List<String>, val labels: List<String>)

    /**
     * These are matched as substrings, so "erotiq" also matches the folded form "erotique".
     */
    private val ADULT = listOf("porno", "erotiq", "erotism", "charme", "adulte")
    /**
     * A whole folded category must equal one of these; the empty entry makes an empty segment,
     * such as the middle of "a||b", count as VIDE.
     */
    private val EMPTY = setOf(
        "", "pas de diffusion", "programme indetermine", "programme-indetermine",
        "inconnu", "fin", "filler", "advertising", "shopping", "teleachat",
        "others program", "other", "autre", "divers", "autres emissions",
        "radio broadcast", "n/a", "prog court"
    )
    /**
     * Unlike EMPTY, these match anywhere inside the category.
     */
    private val EMPTY_W = listOf("tele-achat", "teleachat", "loto")
    /**
     * Any category containing one of these fragments counts as sport, so short entries such as
     * "ski" or "mma" also match inside longer words.
     */
    private val SPORT_W = listOf(
        "sport", "football", "rugby", "tennis", "basket", "golf", "cyclisme", "cyclo",
        "boxe", "automobilisme", "equitation", "hippi", "equestre", "poker", "fitness",
        "aerobic", "handball", "volley", "ski", "natation", "formule 1", "moto",
        "rallye", "mma", "catch", "judo", "snooker", "billard", "voile", "surf",
        "athletisme", "endurance", "petanque", "padel", "squash", "triathlon", "biathlon",
        "patinage", "escalade", "halterophilie", "hockey", "base-ball", "marathon",
        "vtt", "skate", "arts martiaux", "combat", "pelote", "nautique"
    )
    private val INFO_W = listOf(
        "journal", "info", "actualit", "news", "meteo", "weather", "politi",
        "debat", "current affairs"
    )
    private val MUSIC_W = listOf(
        "clip", "concert", "musi", "opera", "jazz", "classique", "pop", "variete",
        "ballet", "choreg", "oratorio", "blues", "contemporain"
    )
    private val FUN_W = listOf(
        "divertissement", "jeu", "telerealite", "tele-realite", "reality", "talk",
        "show", "spectacle", "humour", "theatre", "variety", "entertainment",
        "interview", "one man", "celebrit"
    )

    // Fragment de catégorie source -> genres FR canoniques.
    private val GENRES: List<Pair<String, List<String>>> = listOf(
        "aventure" to listOf("Aventure"),
        "action" to listOf("Action"),
        "animation" to listOf("Animation"),
        "comedie" to listOf("Comédie"),
        "comedy" to listOf("Comédie"),
        "humoristique" to listOf("Comédie"),
        "humour" to listOf("Comédie"),
        "burlesque" to listOf("Comédie"),
        "sentimental" to listOf("Romance"),
        "romanti" to listOf("Romance"),
        "romance" to listOf("Romance"),
        "melodram" to listOf("Drame", "Romance"),
        "dramatique" to listOf("Drame"),
        "drame" to listOf("Drame"),
        "drama" to listOf("Drame"),
        "policier" to listOf("Crime"),
        "policiere" to listOf("Crime"),
        "crime" to listOf("Crime"),
        "judiciaire" to listOf("Crime"),
        "noir" to listOf("Crime"),
        "espionnage" to listOf("Thriller"),
        "suspense" to listOf("Thriller"),
        "thriller" to listOf("Thriller"),
        "mystery" to listOf("Mystère"),
        "fantastique" to listOf("Fantastique"),
        "science-fiction" to listOf("Science-Fiction"),
        "science fiction" to listOf("Science-Fiction"),
        "sf (" to listOf("Science-Fiction"),
        "horreur" to listOf("Horreur"),
        "epouvante" to listOf("Horreur"),
        "guerre" to listOf("Guerre"),
        "western" to listOf("Western"),
        "histori" to listOf("Histoire"),
        "histoire" to listOf("Histoire"),
        "peplum" to listOf("Histoire"),
        "biograph" to listOf("Histoire"),
        "musical" to listOf("Musique"),
        "jeunesse" to listOf("Familial"),
        "famil" to listOf("Familial"),
        "telefilm" to listOf("Téléfilm")
    )

    // Catégories source trop génériques / fourre-tout : exclues des labels.
    private val GENERIC = setOf(
        "magazine", "magazines", "serie", "serie tv", "series", "film", "films",
        "cinema", "telefilm", "telefilms", "documentaire", "documentaires",
        "documentary", "sport", "sports", "divertissement", "journal", "jeunesse",
        "culture infos", "infos", "info", "news", "fiction", "societe",
        "mag sport", "magazine sportif", "emission sportive", "decouverte",
        "musique", "jeu", "clips", "meteo"
    )

    // Priorité de résolution du type quand plusieurs catégories se contredisent.
    private val PRIORITY =
        intArrayOf(ADULTE, FILM, JEUNESSE, SERIE, DOC, SPORT, INFO, MUSIQUE, DIVERT, MAG, AUTRE, VIDE)

    /** Minuscule + retrait des diacritiques (é -> e, etc.), apostrophe typographique normalisée, trim. */
    fun fold(s: String): String {
        // NFD splits an accented letter into its base letter plus a combining mark, which the loop
        // then drops.
        val n = Normalizer.normalize(s.lowercase(Locale.ROOT), Normalizer.Form.NFD)
        val sb = StringBuilder(n.length)
        for (c in n) {
            // For example, "Comédie" becomes "comedie" once its mark is skipped.
            if (Character.getType(c) == Character.NON_SPACING_MARK.toInt()) continue
            // The typographic apostrophe is replaced by the ASCII one so that keys such as "serie
            // d'animation" match either spelling.
            sb.append(if (c == '’') '\'' else c)
        }
        return sb.toString().trim()
    }

    /** Genres canoniques déduits d'une catégorie source (sans doublon, dans l'ordre de la table). */
    fun genresOf(f: String): List<String> {
        // The list is only allocated on the first match, and the shared emptyList is returned when
        // no key hits.
        var out: MutableList<String>? = null
        for ((k, genres) in GENRES) {
            // Several keys can fire for one category, and the output follows table order, not text
            // order: "melodrame romantique" hits "romanti" first, then "melodram", giving
            // [Romance, Drame].
            if (f.contains(k)) {
                for (g in genres) {
                    val l = out ?: ArrayList<String>(3).also { out = it }
                    // This skips genres already present, such as the second Romance in the example
                    // above.
                    if (!l.contains(g)) l.add(g)
                }
            }
        }
        return out ?: emptyList()
    }

    private fun has(f: String, words: List<String>) = words.any { f.contains(it) }

    private fun typeOf(f: String, minutes: Long): Int {
        // The tests run in order and the first match returns, so an earlier rule shadows every
        // later one for the same text.
        if (f in EMPTY || has(f, EMPTY_W)) return VIDE
        if (f == "culture infos" || f == "societe") return AUTRE
        if (has(f, ADULT) || f == "xy") return ADULTE
        // A magazine prefix is refined by subject: "magazine sportif" gives SPORT, while a bare
        // "magazine" matches no list and gives MAG.
        if (f.startsWith("magazine") || f.startsWith("mag ") || f.startsWith("emission")) {
            return when {
                has(f, SPORT_W) -> SPORT
                f.contains("jeunesse") || f.contains("enfant") -> JEUNESSE
                has(f, INFO_W) || f.contains("economie") -> INFO
                has(f, MUSIC_W) -> MUSIQUE
                has(f, FUN_W) -> DIVERT
                else -> MAG
            }
        }
        if (f.startsWith("doc") || f.contains("documentaire") || f.contains("documentary") ||
            f.startsWith("reportage")
        ) return DOC
        // "serie d'animation" contains "animation", so it is classed as JEUNESSE, not SERIE.
        if (f.contains("serie") || f.contains("feuilleton") || f.contains("soap") || f.contains("sitcom")) {
            return if (f.contains("animation") || f.contains("jeunesse")) JEUNESSE else SERIE
        }
        // "metrage" catches forms such as "long metrage" and "court metrage".
        if (f.contains("film") || f.contains("cinema") || f.contains("metrage")) return FILM
        if (f.contains("dessin") || f.contains("manga") || f.contains("jeunesse") ||
            f.contains("enfant") || f == "favorite heroes"
        ) return JEUNESSE
        if (has(f, SPORT_W)) return SPORT
        if (has(f, INFO_W)) return INFO
        if (has(f, FUN_W)) return DIVERT
        // Fiction sans type explicite : la durée sépare film (>= 70 min) et série.
        if (genresOf(f).isNotEmpty() || f == "fiction" || f == "animation") {
            // Take "policier": it has no explicit type, but genresOf gives Crime, so at 90 minutes
            // it is FILM and at 52 minutes it is SERIE.
            return if (minutes >= 70) FILM else SERIE
        }
        // Music is tested after the fiction rule, so "comedie musicale" gets the genres Comédie
        // and Musique through genresOf and becomes FILM or SERIE, never MUSIQUE.
        if (has(f, MUSIC_W)) return MUSIQUE
        return AUTRE
    }

    /** Marqueurs de programme vide. */
    fun placeholder(key: String): Boolean =
        key == "n a" || key == "pause" || key == "fin" ||
            key == "fin des programmes" || key == "programmes de la nuit" ||
            key == "interruption des programmes" ||
            key.startsWith("a bientot sur") || key.startsWith("vivez en direct") ||
            key.startsWith("la chaine ")

    /**
     * The same duration is applied to every category segment.
     */
    fun classify(cat: String, minutes: Long): Cls {
        val parts = cat.split('|').map { fold(it) }
        val types = IntArray(parts.size) { typeOf(parts[it], minutes) }
        var type = VIDE
        // PRIORITY lists all twelve codes, so a match is always found, and it overrides segment
        // order: "Documentaire|Film" gives FILM because FILM ranks before DOC.
        for (p in PRIORITY) if (p in types) { type = p; break }

        val genres = ArrayList<String>(3)
        // Other types keep an empty genre list.
        val fiction = type == FILM || type == SERIE || type == DOC || type == JEUNESSE
        if (fiction) {
            for (f in parts) for (g in genresOf(f)) if (g !in genres) genres.add(g)
            // Documentaire is placed first so that it leads the list.
            if (type == DOC && "Documentaire" !in genres) genres.add(0, "Documentaire")
            if (type == JEUNESSE && "Familial" !in genres) genres.add("Familial")
            // A film whose category contains "animation" ends up with [Animation, Familial].
            if ("Animation" in genres && "Familial" !in genres) genres.add("Familial")
        }

        // Labels keep the folded text in first-seen order. The length test also drops two-letter
        // segments such as "xy".
        val labels = parts.filter { it.length > 2 && it !in GENERIC && it !in EMPTY }.distinct()
        return Cls(type, genres, labels)
    }
}
