package fr.alvonor.montv

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Studio (première société de production) de chaque film ou série, lu sur la fiche TMDB
 * du titre. Base locale dans studios.txt (« <clé>\t<studio> »), réponses gardées en cache.
 */
object Studio {
    private fun file(c: Context) = File(c.filesDir, "studios.txt")
    private fun cache(c: Context, key: String) = File(c.cacheDir, "studio_" + key.replace(':', '_') + ".json")
    private val parCle = HashMap<String, String>()
    private val demandes = HashSet<String>()
    @Volatile private var charge = false
    private val fil = Executors.newSingleThreadExecutor { r -> Thread(r, "studios").apply { isDaemon = true } }

    @Synchronized
    private fun charger(c: Context) {
        if (charge) return
        charge = true
        file(c).takeIf { it.isFile }?.useLines { lignes ->
            for (l in lignes) {
                val i = l.indexOf('\t')
                if (i > 0) parCle[l.substring(0, i)] = l.substring(i + 1)
            }
        }
    }

    @Synchronized
    private fun poser(c: Context, key: String, studio: String) {
        val s = studio.replace('\t', ' ').replace('\n', ' ').trim()
        if (s.isEmpty() || parCle.containsKey(key)) return
        parCle[key] = s
        try { file(c).appendText("$key\t$s\n") } catch (_: Exception) {}
    }

    private fun lire(json: String): String =
        JSONObject(json).optJSONArray("production_companies")?.optJSONObject(0)?.optString("name").orEmpty()

    /** Studio déjà connu d'un contenu (« KIND:id »), "" sinon. */
    @Synchronized
    fun of(key: String): String = parCle[key] ?: ""

    /** Nombre de studios connus. */
    @Synchronized
    fun count(): Int = parCle.size

    /** Nom affiché d'un studio : mots en capitale initiale. */
    fun pretty(s: String): String = s.trim().split(' ').filter { it.isNotEmpty() }.joinToString(" ") { w ->
        if (w.length <= 3 && w.all { it.isUpperCase() }) w
        else w.lowercase(Locale.ROOT).replaceFirstChar { it.titlecase(Locale.ROOT) }
    }

    /** Reprend le studio d'une réponse déjà en cache, sans requête. */
    fun fromCache(c: Context, key: String) {
        charger(c)
        if (of(key).isNotEmpty()) return
        val f = cache(c, key)
        if (f.isFile) try { poser(c, key, lire(f.readText())) } catch (_: Exception) {}
    }

    /** Demande (une fois) le studio d'un contenu à partir de son identifiant TMDB. */
    fun want(c: Context, key: String, tmdb: String) {
        val app = c.applicationContext
        charger(app)
        val id = tmdb.trim()
        if (id.isEmpty() || !id.all { it.isDigit() } || of(key).isNotEmpty()) return
        synchronized(this) { if (!demandes.add(key)) return }
        fil.execute {
            try {
                val genre = if (key.startsWith("SERIES:")) "tv" else "movie"
                val cx = URL("https://api.themoviedb.org/3/$genre/$id").openConnection() as HttpURLConnection
                cx.connectTimeout = 8000; cx.readTimeout = 8000
                val texte = try {
                    if (cx.responseCode != 200) return@execute
                    cx.inputStream.bufferedReader().readText()
                } finally { cx.disconnect() }
                cache(app, key).writeText(texte)
                poser(app, key, lire(texte))
            } catch (_: Exception) {}
        }
    }
}
