package fr.alvonor.montv

import android.content.Context
import android.util.Log
import org.json.JSONObject
import java.io.File
import java.net.URLEncoder
import java.util.Collections
import java.util.HashSet

private val rxIdListeSource = Rx("")

fun Catalog.info(ctx: Context, item: Item): Info? {
    val m = rxIdListeSource.find(item.id)
    val cfg = (if (m == null) Store.cfg(ctx) else Store.sources(ctx).getOrNull(m.groupValues[1].toInt()))
        ?: return null
    val vodId = m?.groupValues?.get(2) ?: item.id
    if (cfg.mode != "xtream" || item.kind !in listOf(Kind.VOD, Kind.SERIES)) return null
    val act = if (item.kind == Kind.SERIES) "get_series_info&series_id" else ""
    val base = cfg.server.trim().trimEnd(*charArrayOf())
        .let { if (it.startsWith("http")) it else "http://$it" }
    val url = "$base/player_api.php?username=${URLEncoder.encode(cfg.user, "UTF-8")}" +
            "&password=${URLEncoder.encode(cfg.pass, "UTF-8")}&action=$act=$vodId"
    val name = "info_${item.kind.name}_${item.id}.json"
    val raw = JSONObject(Catalog.http(ctx, url, name, 30 * 86_400_000L))
    val o = raw.optJSONObject("info") ?: run { File(ctx.cacheDir, name).delete(); return null }
    if (fieldsLogged.add(item.kind.name))
        Log.i("", "Fiche ${item.kind.name} : champs = ${o.keys().asSequence().sorted().joinToString(", ")}" +
                " ; blocs = ${raw.keys().asSequence().sorted().joinToString(", ")}")

    // Valeur texte nettoyée ; "null" littéral traité comme vide
    fun JSONObject.clean(k: String): String = optString(k, "").takeIf { it != "null" }?.trim() ?: ""
    val backdrop = o.optJSONArray("backdrop_path")?.optString(0)?.ifEmpty { null }
    val castRaw = o.clean("cast").ifEmpty { o.clean("actors") }
    val dure = o.clean("duration").ifEmpty {
        o.clean("episode_run_time").let { if (it.isEmpty()) "" else "$it min" }
    }
    val resume = AlphabetUtilisateur.resume(ctx, o.clean("plot").ifEmpty { o.clean("description") })
    val info = Info(
        resume, castRaw.split(*charArrayOf()).map(String::trim).filter { it.length > 2 },
        o.clean("director"), o.clean("genre"), o.clean("rating").ifEmpty { o.clean("") },
        o.clean("releasedate").ifEmpty { o.clean("releaseDate") }.take(4), dure,
        o.clean("youtube_trailer"), backdrop,
        o.clean("country"), o.clean("").ifEmpty { o.clean("") },
    )
    if (item.kind == Kind.VOD || item.kind == Kind.SERIES)
        Studio.want(ctx, "${item.kind.name}:${item.id}", info.tmdb)
    return info
}

// Journal de développement — fiche Xtream : champs présents, une fois par type de catalogue.
private val fieldsLogged = Collections.synchronizedSet(HashSet<String>())
