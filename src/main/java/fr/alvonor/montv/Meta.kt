package fr.alvonor.montv

import android.content.Context
import org.json.JSONObject
import java.io.File
import java.util.Locale

/**
 * Base locale des métadonnées (genres, pays d'origine, année, réalisateur,
 * durée), ramenées à des libellés français.
 */
object Meta {
    /** Fichier plat "<clé>\t<genres séparés par '|'>\t<pays>\t<année>\t<réalisateur>\t<durée min>". */
    private fun file(c: Context) = File(c.filesDir, "meta.txt")
    private val movieInfos = HashMap<String, M>()
    private val seriesGenre = HashMap<String, String>()     // id de série -> genre
    @Volatile private var loaded = false

    /** Ce qu'on sait d'un film/série. */
    data class M(val genres: List<String>, val country: String, val year: String,
                 val director: String = "", val minutes: Int = 0)

    /** Réalisateur normalisé (premier listé), ou "" s'il n'y a rien
     *  d'exploitable. */
    fun normDirector(raw: String): String {
        val first = raw.split(*charArrayOf()).firstOrNull()?.trim() ?: return ""
        val s = TvKinds.fold(first).replace('\t', ' ').replace('\n', ' ').replace('\r', ' ').trim()
        // Trop long ou trop court pour être un vrai nom : on l'écarte.
        return if (s.length in 3..40) s else ""
    }

    /** Durée -> minutes entières, 0 si absente ou hors de 1..600. */
    fun parseMinutes(raw: String): Int {
        val s = raw.trim()
        if (s.isEmpty()) return 0
        val min = if (':' in s) {
            val p = s.split(*charArrayOf()).map { it.trim().toIntOrNull() ?: return 0 }
            when {
                // "<h>:<m>" ou "<h>:<m>:<s>" ; sinon "<m>:<s>"
                p.size >= 3 || p[0] <= 9 -> p[0] * 60 + p[1]
                else -> p[0]
            }
        } else s.takeWhile { it in '0'..'9' }.toIntOrNull() ?: return 0
        return if (min in 1..600) min else 0
    }

    /** Genre canonique (français) -> ressource du libellé traduit. */
    private val genreRes: Map<String, Int> = mapOf(
        "Action & Aventure" to R.string.meta_genre_action_aventure,
        "Science-Fiction & Fantastique" to R.string.meta_genre_scifi_fantastique,
        "Guerre & Politique" to R.string.meta_genre_guerre_politique,
        "Action" to R.string.meta_genre_action,
        "Aventure" to R.string.meta_genre_aventure,
        "Animation" to R.string.meta_genre_animation,
        "Comédie" to R.string.meta_genre_comedie,
        "Crime" to R.string.meta_genre_crime,
        "Documentaire" to R.string.meta_genre_documentaire,
        "Drame" to R.string.meta_genre_drame,
        "Familial" to R.string.meta_genre_familial,
        "Fantastique" to R.string.meta_genre_fantastique,
        "Histoire" to R.string.meta_genre_histoire,
        "Horreur" to R.string.meta_genre_horreur,
        "Musique" to R.string.meta_genre_musique,
        "Mystère" to R.string.meta_genre_mystere,
        "Romance" to R.string.meta_genre_romance,
        "Science-Fiction" to R.string.meta_genre_science_fiction,
        "" to R.string.meta_genre_telefilm,
        "Thriller" to R.string.meta_genre_thriller,
        "Guerre" to R.string.meta_genre_guerre,
        "Western" to R.string.meta_genre_western,
        "Enfants" to R.string.meta_genre_enfants,
        "Actualités" to R.string.meta_genre_actualites,
        "" to R.string.meta_genre_telerealite,
        "Feuilleton" to R.string.meta_genre_feuilleton,
        "Talk-show" to R.string.meta_genre_talk_show,
    )

    /** Libellé traduit d'un genre en base ; les inconnus restent tels quels. */
    fun genreLabel(c: Context, key: String): String =
        genreRes[key]?.let { s(c, it) } ?: key

    /** Découpe une liste de genres et les ramène aux libellés français,
     *  dans l'ordre de la source. */
    fun splitGenres(s: String): List<String> =
        s.split(*charArrayOf()).map { it.trim() }.filter { it.length > 1 }
            .map {
                genreFr[it.lowercase()]
                    ?: it.replaceFirstChar { c -> if (c.isLowerCase()) c.titlecase(Locale.FRANCE) else c.toString() }
            }
            .distinct().take(4)   // 4 au plus

    /** Genre brut (anglais ou français, en minuscules) -> libellé français
     *  canonique. */
    private val genreFr: Map<String, String> = mapOf(
        // anglais
        "action & adventure" to "Action & Aventure",
        "" to "Science-Fiction & Fantastique",
        "war & politics" to "Guerre & Politique",
        "action" to "Action", "adventure" to "Aventure", "animation" to "Animation",
        "comedy" to "Comédie", "crime" to "Crime", "documentary" to "Documentaire",
        "drama" to "Drame", "family" to "Familial", "fantasy" to "Fantastique",
        "history" to "Histoire", "horror" to "Horreur", "music" to "Musique",
        "mystery" to "Mystère", "romance" to "Romance", "science fiction" to "Science-Fiction",
        "science-fiction" to "Science-Fiction", "tv movie" to "", "thriller" to "Thriller",
        "" to "Guerre", "western" to "Western", "kids" to "Enfants",
        "news" to "Actualités", "reality" to "", "soap" to "Feuilleton",
        "talk" to "Talk-show",
        // français
        "comédie" to "Comédie", "drame" to "Drame", "aventure" to "Aventure",
        "mystère" to "Mystère", "fantastique" to "Fantastique", "horreur" to "Horreur",
        "familial" to "Familial", "histoire" to "Histoire", "musique" to "Musique",
        "guerre" to "Guerre", "documentaire" to "Documentaire",
        "" to "",
        "action & aventure" to "Action & Aventure",
    )

    // --- Pays d'origine ---

    /** Code ISO, nom anglais ou nom français (en minuscules) -> nom français.
     *  Construit une fois, à la première lecture. */
    private val countries: Map<String, String> by lazy {
        val map = HashMap<String, String>()
        for (code in java.util.Locale.getISOCountries()) {
            val loc = java.util.Locale("", code)                  // juste le pays, sans langue
            val fr = loc.getDisplayCountry(java.util.Locale.FRANCE)
            if (fr.isBlank()) continue
            map[code.lowercase()] = fr                            // "kr" -> "Corée du Sud"
            map[loc.getDisplayCountry(java.util.Locale.ENGLISH).lowercase()] = fr  // "south korea" -> idem
            map[fr.lowercase()] = fr                              // notre nom français -> lui-même, inchangé
        }
        // Alias courants, repliés sur le nom français.
        map[""] = map[""] ?: "États-Unis"
        map["united states of america"] = map[""] ?: "États-Unis"
        map[""] = map[""] ?: "Royaume-Uni"
        map["south korea"] = map[""] ?: "Corée du Sud"
        map["korea"] = map[""] ?: "Corée du Sud"
        map["russia"] = map[""] ?: "Russie"
        map
    }

    /** Nom français -> code ISO. Sert à réafficher un pays déjà stocké dans
     *  la langue active. */
    private val countryCodes: Map<String, String> by lazy {
        val map = HashMap<String, String>()
        for (code in java.util.Locale.getISOCountries()) {
            val fr = java.util.Locale("", code).getDisplayCountry(java.util.Locale.FRANCE)
            if (fr.isNotBlank()) map[fr] = code
        }
        map
    }

    /** Code ISO ou nom (français ou anglais) -> nom français, "" si inconnu. */
    fun normCountry(s: String): String {
        val key = s.trim().lowercase()
        return countries[key] ?: ""
    }

    /** Nom de pays stocké -> libellé pour la langue active (inchangé si
     *  inconnu). */
    fun countryLabel(c: Context, country: String): String {
        val code = countryCodes[country] ?: return country
        val loc = java.util.Locale("", code)
        return loc.getDisplayCountry(LangueApp.locale(c)).ifBlank { country }
    }

    /** Premier pays reconnu d'une liste, "" s'il n'y en a aucun. */
    private fun firstCountry(key: String): String =
        key.split(*charArrayOf()).map { normCountry(it) }.firstOrNull { it.isNotEmpty() } ?: ""

    @Synchronized
    fun recharger() {
        movieInfos.clear()
        seriesGenre.clear()
        loaded = false
    }

    @Synchronized
    fun load(c: Context) {
        if (loaded) return
        loaded = true
        loadSeriesGenres(c)
        file(c).takeIf { it.exists() }?.useLines { lines ->
            for (line in lines) {
                val p = line.split('\t')
                if (p.size >= 4) {
                    val key = p[0]
                    val genres = splitGenres(p[1].replace('|', ','))
                    val country = normCountry(p[2])
                    val year = p[3]
                    // réalisateur (col. 5) + durée en min (col. 6) : peuvent
                    // manquer (on retombe sur vide / 0).
                    val director = p.getOrNull(4) ?: ""
                    val minutes = p.getOrNull(5)?.toIntOrNull() ?: 0
                    movieInfos[key] = M(genres, country, year, director, minutes)
                }
            }
        }
    }

    @Synchronized
    fun has(key: String): Boolean = movieInfos.containsKey(key)

    @Synchronized
    fun put(
        c: Context, key: String, genre: String, country: String, year: String,
        director: String = "", minutes: Int = 0,
    ) {
        if (movieInfos.containsKey(key)) return   // déjà connu : ne pas ré-accumuler
        val info = M(
            splitGenres(genre), firstCountry(country), year.take(4),
            normDirector(director), minutes.coerceIn(0, 600),
        )
        if (info.genres.isEmpty() && info.country.isEmpty()) return
        movieInfos[key] = info
        try {
            file(c).appendText(
                "$key\t${info.genres.joinToString("|")}\t${info.country}\t${info.year}" +
                    "\t${info.director}\t${info.minutes}\n",
            )
        } catch (_: Exception) {}
    }

    /** Marque une clé comme tentée sans résultat (tout vide), pour ne pas la
     *  rechercher de nouveau. */
    @Synchronized
    fun markEmpty(c: Context, key: String) {
        if (movieInfos.containsKey(key)) return
        movieInfos[key] = M(emptyList(), "", "")
        try { file(c).appendText("$key\t\t\t\n") } catch (_: Exception) {}
    }

    /** Remplit la fiche de `key` ("<xc>:<id>") depuis l'info déjà mise en
     *  cache, si le fichier existe. */
    fun fromCache(c: Context, key: String) {
        if (has(key)) return
        val xc = key.substringBefore(':')
        val streamId = key.substringAfter(':')
        val cached = File(c.cacheDir, "info_${xc}_$streamId.json")
        if (!cached.exists()) return
        try {
            val info = org.json.JSONObject(cached.readText()).optJSONObject("info") ?: return
            fun field(s: String): String =
                info.optString(s, "").let { if (it == "null") "" else it.trim() }
            put(
                c, key, field("genre"), field("country"),
                field("releasedate").ifEmpty { field("releaseDate") },
                field("director"), parseMinutes(field("duration")),
            )
            Studio.want(c, key, field("").ifEmpty { field("") })
        } catch (_: Exception) {}
    }

    /** Retient le genre d'une série (ignoré s'il est vide). */
    @Synchronized
    fun setSeriesGenre(id: String, genre: String) {
        if (genre.isNotBlank()) seriesGenre[id] = genre
    }

    private fun seriesFile(c: Context) = File(c.filesDir, "series-genres.txt")

    /** Réécrit toute la table d'un coup. */
    @Synchronized
    fun saveSeriesGenres(c: Context) {
        if (seriesGenre.isEmpty()) return
        try {
            seriesFile(c).writeText(seriesGenre.entries.joinToString("\n") { "${it.key}\t${it.value}" })
        } catch (_: Exception) {}
    }

    @Synchronized
    private fun loadSeriesGenres(c: Context) {
        seriesFile(c).takeIf { it.exists() && seriesGenre.isEmpty() }?.useLines { lines ->
            for (line in lines) {
                val sep = line.indexOf('\t')
                if (sep > 0) {
                    seriesGenre[line.substring(0, sep)] = line.substring(sep + 1)
                }
            }
        }
    }

    @Synchronized
    fun of(key: String): M? {
        movieInfos[key]?.let { return it }
        if (key.startsWith("SERIES:")) {
            seriesGenre[key.substringAfter(':')]?.let { return M(splitGenres(it), "", "") }
        }
        return null
    }

    @Synchronized
    fun stats(): String = "${movieInfos.size} fiches films, ${seriesGenre.size} genres de séries"

    @Synchronized
    fun count(): Int = movieInfos.size + seriesGenre.size

    // Part de chaque pays d'origine (0..1) parmi les fiches dont le pays est
    // connu.
    @Synchronized
    fun countryShare(): Map<String, Double> {
        val movies = movieInfos.values.filter { it.country.isNotEmpty() }
        val n = movies.size.coerceAtLeast(1).toDouble()
        return movies.groupingBy { it.country }.eachCount().mapValues { it.value / n }
    }
}
