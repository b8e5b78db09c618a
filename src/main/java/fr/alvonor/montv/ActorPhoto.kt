/*
 * Finds a photo URL for a person's name and caches the answer per name as a small file in the app
 * cache directory. url checks that file first, then under lock runs lookup. lookup tries the
 * French and then the English Wikipedia summary and falls back to a Wikidata image claim, all
 * through getJson. lock serializes lookups, so getJson's shared lastCall keeps requests at least
 * 350 ms apart. A found URL is written to the file, and an empty file records a miss where every
 * request succeeded.
 */
package fr.alvonor.montv

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

object ActorPhoto {

    private const val NÉGATIF_JOURS = 30L

    private const val UA = "LBC TV (https://montv.example/; application de lecture multimedia)"

    /**
     * Lowercasing first makes names that differ only in case share one cache file.
     */
    private fun cacheKey(name: String) = "actor2_${name.lowercase().hashCode()}"

    fun url(ctx: Context, name: String): String? {
        val f = File(ctx.cacheDir, "${cacheKey(name)}.url")
        try {
            if (f.exists()) {
                val t = f.readText(); if (t.isNotEmpty()) return t
                // An empty file is a cached miss and yields null for 30 days after it was written.
                // After that, the name is looked up again.
                if (System.currentTimeMillis() - f.lastModified() < NÉGATIF_JOURS * 86_400_000L) return null
            }
        } catch (_: Exception) {}
        // The file is read again under the lock because another thread may have written a URL
        // while this one waited.
        synchronized(lock) {
            try {
                if (f.exists()) { val t = f.readText(); if (t.isNotEmpty()) return t }
            } catch (_: Exception) {}
            val r = try { lookup(name) } catch (_: Exception) { Result(null, false) }
            try {
                // A miss is cached only when lookup reached every source it tried. An incomplete
                // miss writes nothing, so the next call retries.
                when {
                    r.url != null -> f.writeText(r.url)
                    r.complete -> f.writeText("")
                }
            } catch (_: Exception) {}
            return r.url
        }
    }

    private class Result(val url: String?, val complete: Boolean)

    @Volatile private var lastCall = 0L
    private val lock = Any()
    /**
     * Returns the body on 200, an empty string on 404 and null on other failures, after at most
     * three attempts. Only 429 and 5xx codes or exceptions lead to a retry.
     */
    private fun getJson(url: String): String? {
        repeat(3) { attempt ->
            val wait = 350 - (System.currentTimeMillis() - lastCall)
            if (wait > 0) try { Thread.sleep(wait) } catch (_: InterruptedException) { return null }
            lastCall = System.currentTimeMillis()
            var c: HttpURLConnection? = null
            try {
                c = URL(url).openConnection() as HttpURLConnection
                c.connectTimeout = 10000; c.readTimeout = 15000
                c.setRequestProperty("User-Agent", UA)
                c.setRequestProperty("Accept", "application/json")
                when (val code = c.responseCode) {
                    200 -> return c.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                    404 -> return ""
                    else -> {
                        if (code != 429 && code < 500) return null
                        // Uses Retry-After when it holds a whole number of seconds. Otherwise the
                        // wait is 2, 4 or 6 s by attempt, clamped to 1..8 s, so Retry-After: 30
                        // waits 8 s.
                        val secondes = c.getHeaderField("Retry-After")?.toLongOrNull() ?: (2L * (attempt + 1))
                        try { Thread.sleep(secondes.coerceIn(1, 8) * 1000) } catch (_: InterruptedException) { return null }
                        return@repeat
                    }
                }
            } catch (_: Exception) {
                // A connection or read error waits 800 ms and uses up one of the three attempts.
                try { Thread.sleep(800) } catch (_: InterruptedException) { return null }
            } finally {
                c?.disconnect()
            }
        }
        return null
    }

    private fun lookup(name: String): Result {
        // Cleared when any request fails or a response cannot be parsed, which tells url not to
        // cache a miss.
        var complet = true
        // Spaces become underscores for the page title. URLEncoder would turn spaces into '+',
        // which are rewritten as %20 for the URL path.
        val enc = URLEncoder.encode(name.trim().replace(' ', '_'), "UTF-8").replace("+", "%20")
        for (lang in listOf("fr", "en")) {
            val s = getJson("https://$lang.wikipedia.org/api/rest_v1/page/summary/$enc?redirect=true")
            if (s == null) { complet = false; continue }
            if (s.isEmpty()) continue
            val o = try { JSONObject(s) } catch (_: Exception) { complet = false; continue }
            if (o.optString("type") == "disambiguation") continue
            val src = o.optJSONObject("thumbnail")?.optString("source")?.takeIf { it.startsWith("https://") }
            val desc = (o.optString("description").lowercase() + " " + o.optString("extract").take(220).lowercase())
            // A thumbnail counts only if the description or the first 220 characters of the
            // extract contain one of these role stems. Pages about other subjects fall through to
            // the next language.
            val ok = listOf("act", "réalis","realis", "director", "comédi","comedi", "chanteu","singer",
                "présentat","present", "model","mannequin", "humorist","comedian",
                "scénar","writer", "musici","producer","producteur").any { desc.contains(it) }
            if (src != null && ok) return Result(src, complet)
        }
        val q = URLEncoder.encode(name.trim(), "UTF-8")
        // If the search request fails, the result is marked incomplete and no miss is cached.
        val ws = getJson("https://www.wikidata.org/w/api.php?action=wbsearchentities&search=$q&language=fr&uselang=fr&format=json&type=item&limit=3")
            ?: return Result(null, false)
        val res = try { JSONObject(ws).optJSONArray("search") } catch (_: Exception) { null }
        res?.let {
            for (i in 0 until it.length()) {
                val hit = it.optJSONObject(i) ?: continue
                val d = hit.optString("description").lowercase()
                // Hits described as works or places are skipped before any claims request is made.
                if (d.isNotEmpty() && listOf("film", "série", "serie", "album", "chanson", "song",
                        "village", "ville", "city").any { d.contains(it) }) continue
                val cr = getJson("https://www.wikidata.org/w/api.php?action=wbgetclaims&entity=${hit.optString("id")}&property=P18&format=json")
                if (cr == null) { complet = false; continue }
                val img = try {
                    // Reads the first P18 claim value, a Commons file name, and moves on to the
                    // next hit when it is absent.
                    JSONObject(cr).optJSONObject("claims")?.optJSONArray("P18")
                        ?.optJSONObject(0)?.optJSONObject("mainsnak")?.optJSONObject("datavalue")?.optString("value")
                } catch (_: Exception) { null } ?: continue
                val encf = URLEncoder.encode(img, "UTF-8").replace("+", "%20")
                return Result("https://commons.wikimedia.org/wiki/Special:FilePath/$encf?width=300", complet)
            }
        }
        return Result(null, complet)
    }
}
