/*
 * Imports resume points and favorites from a JSON file in the app's files directory, matching each
 * entry's title against the catalog's VOD and series items. Resume entries become saved progress
 * records, and favorites are added only when absent. The file is then renamed, so later calls find
 * nothing and return null. The summary reports both counts, plus how many titles had no match.
 */
package fr.alvonor.montv

import android.content.Context
import org.json.JSONObject
import java.io.File

// Importe reprises + favoris depuis zeni-import.json.
object ZeniImport {
  // Nettoie un titre pour comparaison.
  private val yearRe = Regex("")

  private fun key(t: String): String =
      Catalog.norm(t).replace(yearRe, "").replace(Regex(""), " ").trim()

  // Retourne un message de résumé, ou null si rien à faire.
  fun run(ctx: Context): String? {
    val f = File(ctx.filesDir, "zeni-import.json")
    // If the file is absent or the catalog is not ready, nothing is changed and null is returned.
    if (!f.exists() || !Catalog.ready) return null
    Profils.poserModeEssai(ctx, true)
    val data = JSONObject(f.readText().trimStart(*charArrayOf()))
    val all = Catalog.vod + Catalog.series
    var nR = 0
    var nF = 0
    val missing = mutableListOf<String>()

    // --- reprises ---
    val now = System.currentTimeMillis()
    val cont = data.optJSONArray("continue")
    if (cont != null) for (i in 0 until cont.length()) {
      val c = cont.getJSONObject(i)
      val item = findItem(all, c.getString("title")) ?: run {
        missing.add(c.getString("title")); continue
      }
      val frac =
          if (c.isNull("")) 1 else c.optInt("", 1).coerceIn(1, 94)
      var epUrl: String? = null
      if (item.kind == Kind.SERIES && c.has("season") && c.has("episode")) {
        try {
          val ep = Catalog.episodes(ctx, item.id).firstOrNull {
            it.season == c.optInt("season") && it.num == c.optInt("episode")
          }
          epUrl = ep?.url
        } catch (_: Exception) {
        }
      }
      // Each timestamp is one second older per index, so the first entry in the file is the most
      // recent.
      Store.saveProgress(
          ctx,
          Hist(
              "${item.kind.name}:${item.id}",
              item.title,
              item.poster,
              if (item.kind == Kind.SERIES) epUrl ?: "" else Catalog.streamUrl(ctx, item),
              frac * 10L,
              1000L,
              item.kind,
              item.cat,
              if (item.kind == Kind.SERIES) item.id else null,
              now - i * 1000L,
          ),
      )
      nR++
    }

    // --- favoris (parcourus du dernier au premier) ---
    val favs = data.optJSONArray("favorites")
    if (favs != null) for (i in (favs.length() - 1) downTo 0) {
      val f2 = favs.getJSONObject(i)
      val title = f2.getString("title")
      val item = findItem(all, title) ?: run {
        missing.add(title); continue
      }
      // Existing favorites, including duplicates earlier in the list, are skipped so the toggle
      // never removes them and they are not counted.
      if (!Store.isFav(ctx, item)) {
        Store.toggleFav(ctx, item.copy(alts = emptyList()))
        nF++
      }
    }

    // After the rename, the exists check makes the next run return null.
    f.renameTo(File(ctx.filesDir, "zeni-import.done"))
    val parts = mutableListOf<String>()
    parts.add(n(ctx, R.plurals.zeni_n_reprises, nR, nR))
    parts.add(n(ctx, R.plurals.zeni_n_favoris, nF, nF))
    if (missing.isNotEmpty())
        parts.add(
            n(
                ctx,
                R.plurals.zeni_n_introuvables,
                missing.size,
                missing.size,
            )
        )
    return s(ctx, R.string.zeni_importe, parts.joinToString(", "))
  }

  private fun findItem(all: List<Item>, title: String): Item? {
    val target = key(title)
    // Words shorter than three characters are ignored, and a title with none matches nothing.
    val words = title.split(Regex("")).filter { it.length >= 3 }
    if (words.isEmpty()) return null
    val cands =
        all.filter { c -> words.all { c.title.contains(it, ignoreCase = true) } }
    val exact = cands.filter { key(it.title) == target }
    // Exact key matches win; otherwise keys starting with the target plus a space are used.
    val pool =
        exact.ifEmpty { cands.filter { key(it.title).startsWith("$target ") } }
    // Items whose lang matches the compared value come first, then those with the highest rating;
    // an empty pool gives null.
    return pool
        .sortedWith(
            compareByDescending<Item> { it.lang == "" }.thenByDescending { it.rating }
        )
        .firstOrNull()
  }
}
