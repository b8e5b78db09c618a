/*
 * Builds an Xtream detail sheet for a catalogue item and sends entries to a Cast device.
 * Catalog.info picks a configuration, either a numbered source taken from the item id or the
 * default one, and builds a player_api.php URL. It fetches the JSON through Catalog.http with a
 * 30-day lifetime, reads its "info" block into an Info, and passes the tmdb value to Studio.want.
 * The Cast object lists Cast routes and selects one, which brings up a session. load then works
 * only while that session is connected, and stop ends it.
 */
package fr.alvonor.montv

import android.content.Context
import android.util.Log
import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import org.json.JSONObject
import java.io.File
import java.net.URLEncoder
import java.util.Collections
import java.util.HashSet

private val rxIdListeSource = Rx("")

/**
 * Returns null when no configuration is found, when the mode is not xtream, or when the item is
 * neither VOD nor SERIES. When the id matches, group 1 indexes Store.sources and group 2 is the id
 * sent to the server; an index out of range gives null.
 */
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
    // The lifetime is 30 × 86 400 000 ms, which is 30 days. The name holds both kind and id, so
    // each item gets its own file.
    val raw = JSONObject(Catalog.http(ctx, url, name, 30 * 86_400_000L))
    // With no "info" object, the file with that name in cacheDir is deleted before returning null.
    val o = raw.optJSONObject("info") ?: run { File(ctx.cacheDir, name).delete(); return null }
    // add is true only the first time for a kind name, so the field list is logged once per kind.
    if (fieldsLogged.add(item.kind.name))
        Log.i("", "Fiche ${item.kind.name} : champs = ${o.keys().asSequence().sorted().joinToString(", ")}" +
                " ; blocs = ${raw.keys().asSequence().sorted().joinToString(", ")}")

    // Valeur texte nettoyée ; "null" littéral traité comme vide
    fun JSONObject.clean(k: String): String = optString(k, "").takeIf { it != "null" }?.trim() ?: ""
    // Only the first backdrop is kept, and an empty string becomes null.
    val backdrop = o.optJSONArray("backdrop_path")?.optString(0)?.ifEmpty { null }
    val castRaw = o.clean("cast").ifEmpty { o.clean("actors") }
    // Falls back to episode_run_time with a unit appended, so "45" gives "45 min".
    val dure = o.clean("duration").ifEmpty {
        o.clean("episode_run_time").let { if (it.isEmpty()) "" else "$it min" }
    }
    val resume = AlphabetUtilisateur.resume(ctx, o.clean("plot").ifEmpty { o.clean("description") })
    // Cast names of two characters or fewer are dropped, and take(4) keeps the year, so
    // "2019-05-02" gives "2019".
    val info = Info(
        resume, castRaw.split(*charArrayOf()).map(String::trim).filter { it.length > 2 },
        o.clean("director"), o.clean("genre"), o.clean("rating").ifEmpty { o.clean("") },
        o.clean("releasedate").ifEmpty { o.clean("releaseDate") }.take(4), dure,
        o.clean("youtube_trailer"), backdrop,
        o.clean("country"), o.clean("").ifEmpty { o.clean("") },
    )
    if (item.kind == Kind.VOD || item.kind == Kind.SERIES)
        // The key joins kind and id, for example "SERIES:42".
        Studio.want(ctx, "${item.kind.name}:${item.id}", info.tmdb)
    return info
}

// Journal de développement — fiche Xtream : champs présents, une fois par type de catalogue.
private val fieldsLogged = Collections.synchronizedSet(HashSet<String>())

/** Diffusion Cast : routes Chromecast, session en cours et chargement d'une entrée sur l'appareil. */
object Cast {
    /** Hôte et port de l'appareil Cast derrière la route ; null si la route n'en porte pas. */
    fun address(route: MediaRouter.RouteInfo): Pair<String, Int>? = try {
        val d = CastDevice.getFromBundle(route.extras)
        d?.inetAddress?.hostAddress?.let { it to d.servicePort }
    } catch (_: Exception) { null }

    /** Routes Cast proposées (la route de cet appareil exclue). */
    fun routes(c: Context): List<MediaRouter.RouteInfo> =
        MediaRouter.getInstance(c).routes.filter { !it.isDefault && it.isEnabled && CastDevice.getFromBundle(it.extras) != null }

    /** Sélectionne la route : la session Cast suit. */
    fun selectRoute(route: MediaRouter.RouteInfo) { route.select() }

    /** Session Cast connectée, null sinon. */
    fun session(c: Context): CastSession? = try {
        // Any exception is turned into null, so callers treat it as "no session".
        CastContext.getSharedInstance(c).sessionManager.currentCastSession?.takeIf { it.isConnected }
    } catch (_: Exception) { null }

    /** Charge l'entrée sur l'appareil de la session, à [posMs] ; faux sans session. */
    fun load(c: Context, e: Entry, posMs: Long): Boolean {
        val client = session(c)?.remoteMediaClient ?: return false
        val live = e.kind == Kind.LIVE
        val meta = MediaMetadata(when (e.kind) {
            Kind.SERIES -> MediaMetadata.MEDIA_TYPE_TV_SHOW
            Kind.VOD -> MediaMetadata.MEDIA_TYPE_MOVIE
            else -> MediaMetadata.MEDIA_TYPE_GENERIC
        }).apply { putString(MediaMetadata.KEY_TITLE, e.title); e.cat?.let { putString(MediaMetadata.KEY_SUBTITLE, it) } }
        val info = MediaInfo.Builder(e.url)
            .setContentType(typeDe(e.url))
            .setStreamType(if (live) MediaInfo.STREAM_TYPE_LIVE else MediaInfo.STREAM_TYPE_BUFFERED)
            .setMetadata(meta)
            .setStreamDuration(if (live || e.durMs <= 0) -1L else e.durMs)
            .build()
        // Starts playing at once; live always starts at 0, and a negative position is raised to 0.
        client.load(info, true, if (live) 0L else posMs.coerceAtLeast(0L))
        Log.i("MonTVDiag", "Cast : chargement de « ${e.title} »" + if (live) "" else " à ${posMs / 1000} s")
        return true
    }

    /** Met fin à la session Cast en cours. */
    fun stop(c: Context) {
        try { CastContext.getSharedInstance(c).sessionManager.endCurrentSession(true) } catch (_: Exception) {}
    }

    /** Type MIME d'après l'extension de l'adresse ; flux transport par défaut. */
    private fun typeDe(url: String): String =
        when (url.substringBefore('?').substringBefore('#').substringAfterLast('/').substringAfterLast('.', "").lowercase()) {
            "m3u8" -> "application/x-mpegURL"
            "mp4", "m4v" -> "video/mp4"
            "mkv" -> "video/x-matroska"
            "webm" -> "video/webm"
            "avi" -> "video/x-msvideo"
            else -> "video/mp2t"
        }
}
