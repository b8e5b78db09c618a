package fr.alvonor.montv

import android.content.Context
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Lecture des connexions Xtream (user_info) : max_connections / active_cons,
 * et décision "y a-t-il un slot libre avant d'ouvrir un flux".
 */
object Line {
    class Info(val max: Int, val active: Int, val at: Long)
    enum class Slot { FREE, BUSY, AMBIGUOUS, UNKNOWN }

    private var last: Info? = null
    // Durée de validité du dernier user_info lu.
    private const val CACHE_MS = 4_000L
    // Fenêtre "activité récente" du lecteur et des sondes.
    private const val GHOST_MS = 480_000L
    private const val TAG = "MonTVDiag"
    private val lock = Any()
    private var lastKey: String? = null

    // Connexions locales ouvertes (lecteur, sondes).
    private val open = HashSet<String>()
    @Volatile private var lastLocalAt = 0L
    private val openAt = HashMap<String, Long>()
    private val closedAt = HashMap<String, Long>()
    fun noteOpen(who: String = "player") =
        synchronized(open) { open.add(who); openAt[who] = System.currentTimeMillis(); lastLocalAt = System.currentTimeMillis() }
    fun noteClose(who: String = "player"): Unit =
        synchronized(open) {
            // closedAt is stamped only for a connection that was really open, so closing twice
            // does not push its window forward.
            if (open.remove(who)) {
                lastLocalAt = System.currentTimeMillis()
                closedAt[who] = lastLocalAt
            }
            openAt.remove(who)
        }

    /** Ferme [who] seulement si son ouverture n'est pas postérieure à [demandeAt]. */
    fun noteCloseApres(who: String, demandeAt: Long) = synchronized(open) {
        val ouvert = openAt[who]
        // A close request is ignored if [who] was reopened at or after [demandeAt], so a late
        // close cannot cancel a newer open. An unknown opening time allows the close.
        if (ouvert == null || ouvert < demandeAt) {
            if (open.remove(who)) {
                lastLocalAt = System.currentTimeMillis()
                closedAt[who] = lastLocalAt
            }
            openAt.remove(who)
        }
    }
    /**
     * Le lecteur est-il encore ouvert, ou fermé depuis moins de [ms]
     * millisecondes ?
     */
    fun lectureRecente(ms: Long): Boolean = synchronized(open) {
        "player" in open || closedAt["player"]?.let {
            System.currentTimeMillis() - it < ms
        } == true
    }

    /** Sondes fermées depuis moins de [ms] ms. */
    fun sondesFermees(ms: Long): Int = synchronized(open) {
        val now = System.currentTimeMillis()
        // Only probes closed in the window and not reopened since are counted; the player is
        // excluded.
        closedAt.count { (who, at) ->
            who != "player" && who !in open && now - at < ms
        }
    }

    /**
     * Un échange local a-t-il été observé récemment ? Vrai s'il reste au
     * moins une connexion locale ouverte, ou si la dernière ouverture ou
     * fermeture date de moins de [ms] millisecondes.
     */
    fun localRecent(ms: Long): Boolean = synchronized(open) {
        open.isNotEmpty() || System.currentTimeMillis() - lastLocalAt < ms
    }

    fun localOpen(): Boolean = synchronized(open) { open.isNotEmpty() }
    fun localCount(): Int = synchronized(open) { open.size }

    private val prefix = Rx("^s(\\d+)~")

    /**
     * Source désignée par une clé composite ("s<i>~key"), sinon la première.
     */
    fun cfgOf(ctx: Context, id: String): Cfg? {
        val all = Store.sources(ctx)
        if (all.isEmpty()) return null
        val m = prefix.find(id)
        // "s2~abc" selects all[2]; an index past the list gives null rather than the first source.
        // A prefix whose number does not fit an Int falls back to all[0].
        if (m != null) m.groupValues[1].toIntOrNull()?.let { return all.getOrNull(it) }
        return all[0]
    }

    /** Résultat brut d'une lecture d'état de ligne. [repondu] distingue un
     *  silence (timeout) d'une vraie réponse ; [max]/[active] ne sont remplis
     *  que sur réponse. [info] = snapshot à cache 4 s (null si non mesuré). */
    class Lecture(val repondu: Boolean, val max: Int?, val active: Int?, val info: Info?)
    private val muette = Lecture(false, null, null, null)

    fun fetch(ctx: Context, cfg: Cfg, force: Boolean = false): Info? {
        if (cfg.mode != "xtream") return null
        if (!Store.lineGuard(ctx)) return null
        return lire(ctx, cfg, force)
    }

    /** Snapshot de la ligne, null si non mesuré. */
    fun lire(ctx: Context, cfg: Cfg, force: Boolean = false) = lireBrut(ctx, cfg, force).info

    fun lireBrut(ctx: Context, cfg: Cfg, force: Boolean = false): Lecture {
        if (cfg.mode != "xtream") return muette
        val key = cfg.server + "|" + cfg.user
        val now = System.currentTimeMillis()
        synchronized(lock) {
            // The cached snapshot is reused only for the same server and user, within 4 s, and
            // when force is false; verdictSonde always forces a fresh read.
            last?.let { if (!force && lastKey == key && now - it.at < CACHE_MS) return Lecture(true, it.max, it.active, it) }
        }
        return try {
            // Attend Tor s'il est initialisé.
            Tor.appCtx?.let { Tor.await(it) }
            // Credentials are form-encoded, so a space is sent as "+".
            val url = base(cfg) + "/player_api.php?username=" + enc(cfg.user) + "&password=" + enc(cfg.pass)
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 2500
            conn.readTimeout = 2500
            conn.setRequestProperty("User-Agent", "VLC/3.0.20 LibVLC/3.0.20")
            // The connection is closed even when reading fails; any error gives the silent result.
            val body = try {
                conn.inputStream.bufferedReader().use { it.readText() }
            } finally {
                conn.disconnect()
            }
            // A body without user_info is treated like silence (repondu false), not like a reply.
            val ui = JSONObject(body).optJSONObject("user_info") ?: return muette
            val max = intOf(ui, "max_connections")
            val active = intOf(ui, "active_cons")
            // Only a complete answer with max above zero is cached. Otherwise the server counts as
            // having replied, but info stays null.
            if (max != null && active != null && max > 0) {
                val info = Info(max, active, System.currentTimeMillis())
                synchronized(lock) { lastKey = key; last = info }
                Lecture(true, max, active, info)
            } else {
                Lecture(true, max, active, null)
            }
        } catch (_: Exception) {
            muette
        }
    }

    internal val apercuSuivi = SondeLigne.Suivi("aperçu en direct")
    fun freeSlot(ctx: Context, cfg: Cfg) = verdictSonde(ctx, cfg, apercuSuivi).ouvrir

    fun getApercuSuivi(): SondeLigne.Suivi = apercuSuivi

    /** Verdict de la sonde ("y a-t-il un slot libre ?"). [cfg] peut être M3U :
     *  on en déduit alors l'accès Xtream. Avec [confirmerMs] > 0, une ligne
     *  vue libre est relue après cette attente pour confirmation. */
    fun verdictSonde(
        ctx: Context,
        cfg: Cfg,
        suivi: SondeLigne.Suivi,
        confirmerMs: Long = 0L,
    ): SondeLigne.Verdict {
        // Sous pause commune : refus immédiat, sans lecture réseau.
        SondeLigne.pause.reste(System.currentTimeMillis()).takeIf { it > 0 }?.let {
            // The remaining pause in ms is handed back as the wait.
            return SondeLigne.Verdict(false, SondeLigne.Etat.OCCUPEE, it, null)
        }

        // Accès Xtream : direct, ou déduit de l'URL M3U.
        val portail = if (cfg.mode == "xtream") cfg
        else SondeLigne.xtreamDepuisM3u(cfg.m3u)?.let { Cfg("xtream", it.server, it.user, it.pass, "") }

        var lecture = portail?.let { try { lireBrut(ctx, it, true) } catch (_: Exception) { muette } } ?: muette
        var etat = evaluerEtat(portail != null, lecture)

        // Ligne vue libre : relecture après [confirmerMs] pour confirmer.
        if (etat == SondeLigne.Etat.LIBRE && confirmerMs > 0 && portail != null &&
            (lecture.max ?: 0) > 0
        ) {
            // If interrupted during the confirmation wait, no slot is granted and the verdict asks
            // to retry after 30 s.
            try { Thread.sleep(confirmerMs) } catch (_: InterruptedException) {
                return SondeLigne.Verdict(false, SondeLigne.Etat.INCONNUE, 30_000L, null)
            }
            lecture = try { lireBrut(ctx, portail, true) } catch (_: Exception) { muette }
            etat = evaluerEtat(true, lecture)
        }

        val localCount = localCount()
        val lectureRecente = lectureRecente(GHOST_MS)
        // Counts as a refusal only when the server replied with max ≤ 0; a missing max reads as 1
        // and does not count.
        val illimite = lecture.repondu && (lecture.max ?: 1) <= 0
        val maxLu = if (lecture.repondu) lecture.max else null
        val activeLu = if (lecture.repondu) lecture.active else null
        val etatLu = SondeLigne.etatApresLecture(etat, lectureRecente, illimite, maxLu, activeLu, localCount)
        val places = SondeLigne.places(portail != null, lecture.max, lecture.active, localCount, lecture.repondu)
        val verdict = suivi.evaluer(etatLu, localCount, places)
        verdict.journal?.let { log(it) }

        // Un refus constaté par la pause commune est remonté.
        val premierConstat = SondeLigne.pause.constater(
            verdict.etat,
            verdict.ouvrir,
            System.currentTimeMillis(),
        )
        if (premierConstat && !verdict.ouvrir && verdict.etat != SondeLigne.Etat.AMBIGUE) {
            Remontee.sondeRefusee(ctx, suivi.usage, verdict.etat, lecture.max, lecture.active)
        }
        // Fires only when the silent-refusal count equals exactly 20, so later refusals in the
        // same episode do not report it again.
        if (!premierConstat && SondeLigne.pause.refusTaisus == 20L) {
            CrashReport.anomaly(
                ctx,
                "sondes-rafale",
                "20 analyses de fond refusées pendant un même épisode de ligne occupée (espacées par la pause commune)",
                "",
                suivi.usage,
            )
        }

        return verdict.avecLigne(if (lecture.repondu) lecture.max else null, lecture.repondu)
    }

    private fun evaluerEtat(portail: Boolean, l: Lecture) =
        SondeLigne.etat(portail, l.max, l.active, localCount(), localRecent(GHOST_MS), l.repondu)

    fun slot(ctx: Context, cfg: Cfg): Slot {
        val info = fetch(ctx, cfg, true) ?: return Slot.UNKNOWN
        // A full line is only ambiguous when local activity happened in the last 8 min (GHOST_MS),
        // since our own connection may be among the active ones.
        if (info.active < info.max) return Slot.FREE
        return if (localRecent(GHOST_MS)) Slot.AMBIGUOUS else Slot.BUSY
    }

    /** Ligne pleine à cause d'un autre appareil ? null si indécidable. */
    fun fullByOther(ctx: Context, cfg: Cfg): Boolean? {
        val info = fetch(ctx, cfg, true) ?: return null
        if (info.active < info.max) return false
        // Full with no recent local activity is blamed on another device; full while we were
        // active cannot be decided.
        return if (!localRecent(GHOST_MS)) true else null
    }

    /** Dernier maximum de connexions connu, 1 à défaut. */
    fun maxKnown(): Int = last?.max ?: 1

    fun log(msg: String) {
        Log.i(TAG, "Ligne : $msg")
    }
    private fun base(cfg: Cfg): String {
        var s = cfg.server.trim().trimEnd('/')
        if (!s.startsWith("http")) s = "http://$s"
        return s
    }
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
    private fun intOf(o: JSONObject, k: String): Int? = try {
        val v = o.opt(k)
        // Numbers may come as JSON numbers or strings: " 2 " gives 2, and 2.9 gives 2.
        when (v) { is Number -> v.toInt(); is String -> v.trim().toIntOrNull(); else -> null }
    } catch (_: Exception) { null }
}
