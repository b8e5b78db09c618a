package fr.alvonor.montv

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

object Probe {
    class R(val st: St, val kbps: Int, val ts: Long, val tag: String = "")
    enum class St { OK, POOR, DEAD }

    private val results = ConcurrentHashMap<String, R>()
    @Volatile var running = false
    @Volatile var done = 0
    @Volatile var total = 0
    private var loaded = false

    private fun file(c: Context) = File(c.filesDir, "probe.json")

    @Volatile var playing = false   // true pendant qu'un contenu est en lecture : sonde en pause
    @Volatile var previewing = false // un aperçu est en cours : sonde en pause
    @Volatile var waitingLine = false
    @Volatile private var waitingEtat: SondeLigne.Etat? = null
    private val paused get() = playing || previewing || VlcArret.occupe()
    private val suiviLigne = SondeLigne.Suivi("test des cha\u00eenes", 600_000L)
    @Volatile private var stopRequested = false
    private const val FRESH_MS = 7L * 24 * 60 * 60 * 1000 // un résultat de moins de 7 j n'est pas refait
    private const val AUTO_ATTENTE_MAX_MS = 5L * 60 * 1000

    // Oublie les résultats chargés pour les relire depuis probe.json (sauf pendant un balayage).
    fun recharger() {
        // Clearing during a scan would drop results the running thread is still writing and
        // saving.
        if (running) return
        results.clear()
        loaded = false
    }

    private fun ensure(c: Context) {
        if (loaded) return
        // Set before reading, so a missing or unreadable file is not read again until recharger;
        // entries parsed before an error are kept.
        loaded = true
        try {
            val o = JSONObject(file(c).readText())
            val ks = o.keys()
            while (ks.hasNext()) {
                val k = ks.next()
                val a = o.getJSONArray(k)
                // Entries with only three fields get an empty tag.
                results[k] = R(St.valueOf(a.getString(0)), a.getInt(1), a.getLong(2),
                    if (a.length() > 3) a.getString(3) else "")
            }
        } catch (_: Exception) {}
        // Les résultats déjà stockés comptent tout de suite dans le biais de sélection,
        // y compris avant la fin du prochain test complet.
        rebuildStats()
    }

    @Synchronized
    private fun save(c: Context) {
        try {
            val o = JSONObject()
            // Array order (state, kbps, timestamp, tag) must match the indexes read in ensure.
            for ((k, r) in results) o.put(k, JSONArray().put(r.st.name).put(r.kbps).put(r.ts).put(r.tag))
            file(c).writeText(o.toString())
        } catch (_: Exception) {}
    }

    fun get(c: Context, it: Item): R? { ensure(c); return results["LIVE:" + it.id] }

    // Demande un arrêt coopératif du balayage en cours.
    fun stop() { stopRequested = true }

    /**
     * Relevé automatique en arrière-plan, au plus une fois par semaine, après 90 s d'attente.
     * Jamais sous Tor, ni pendant un balayage, une lecture ou un aperçu.
     */
    fun autoIfDue(c: Context, items: () -> List<Item>) {
        if (running || Tor.enabled(c)) return
        val app = c.applicationContext
        val prefs = app.getSharedPreferences("montv", 0)
        if (System.currentTimeMillis() - prefs.getLong("probeAuto2", 0L) < FRESH_MS) return
        Thread {
            try {
                Thread.sleep(90_000)
            } catch (_: InterruptedException) {
                return@Thread
            }
            // State is checked again because playback, a preview or a manual scan may have begun
            // during the 90 s.
            if (running || paused) return@Thread
            if (!ligneAssezLarge(app)) return@Thread
            // Stamped before start, so the weekly delay counts even if start then returns early.
            prefs.edit().putLong("probeAuto2", System.currentTimeMillis()).apply()
            start(app, items(), { _, _ -> }, { _, _, _ -> }, auto = true)
        }.start()
    }

    fun mark(c: Context, id: String, st: St, tag: String) {
        ensure(c)
        // Hors OK, on garde le dernier débit mesuré.
        val prev = results["LIVE:" + id]
        // An OK with no earlier positive rate gets 2500 kbps; POOR or DEAD keep the previous rate,
        // or 0 if there is none.
        val kbps = when (st) { St.OK -> if (prev != null && prev.kbps > 0) prev.kbps else 2500; else -> prev?.kbps ?: 0 }
        results["LIVE:" + id] = R(st, kbps, System.currentTimeMillis(), tag.ifEmpty { prev?.tag ?: "" })
        save(c)
        rebuildStats()
    }

    /**
     * Agrège tous les résultats connus en fiabilité par tag (OK, POOR, DEAD).
     */
    private fun rebuildStats() {
        val agg = HashMap<String, IntArray>()
        for (r in results.values) {
            // Results without a tag are left out of the reliability counts.
            if (r.tag.isEmpty()) continue
            val a = agg.getOrPut(r.tag) { IntArray(3) }
            when (r.st) { St.OK -> a[0]++; St.POOR -> a[1]++; St.DEAD -> a[2]++ }
        }
        Channels.learnReliability(agg)
    }

    // Attend que la ligne puisse être ouverte ; en automatique, abandonne après AUTO_ATTENTE_MAX_MS.
    private fun waitForLine(c: Context, item: Item, automatique: Boolean = false): Boolean {
        // With no line config, probing goes ahead at once unless a stop was requested.
        val cfg = try { Line.cfgOf(c, item.id) } catch (_: Exception) { null } ?: return !stopRequested
        val debut = System.currentTimeMillis()
        while (!stopRequested) {
            val v = try { Line.verdictSonde(c, cfg, suiviLigne, 3000L) } catch (_: Exception) {
                // A failed verdict is treated as an unknown line state with a 60 s wait.
                SondeLigne.Verdict(false, SondeLigne.Etat.INCONNUE, 60_000L, null)
            }
            if (v.ouvrir) {
                Line.noteOpen("probe")
                waitingLine = false; waitingEtat = null
                return true
            }
            if (automatique && System.currentTimeMillis() - debut > AUTO_ATTENTE_MAX_MS) {
                waitingLine = false; waitingEtat = null
                return false
            }
            waitingEtat = v.etat; waitingLine = true
            var restant = v.attenteMs
            while (restant > 0 && !stopRequested) {
                // Sleeping in 1 s steps lets stop() take effect within about a second.
                try { Thread.sleep(1000); restant -= 1000 }
                catch (_: InterruptedException) { waitingLine = false; waitingEtat = null; return false }
            }
        }
        waitingLine = false; waitingEtat = null
        return false
    }

    // Le relevé automatique n'est lancé que si chaque source répond et annonce un maximum de
    // connexions de 0 ou moins, ou d'au moins 2.
    private fun ligneAssezLarge(c: Context): Boolean {
        return try {
            val cfgs = Store.sources(c)
            if (cfgs.isEmpty()) return false
            cfgs.all { orig ->
                val cfgEco = if (orig.mode == "xtream") orig else {
                    // Source M3U : on passe par son API Xtream si elle en a une.
                    SondeLigne.xtreamDepuisM3u(orig.m3u)?.let {
                        Cfg("xtream", it.server, it.user, it.pass, "")
                    }
                }
                val info = cfgEco?.let { Line.lireBrut(c, it, true) }
                // A source that gives no answer, no maximum, or a maximum of exactly 1 blocks the
                // automatic run.
                info != null && info.repondu && info.max != null && (info.max <= 0 || info.max >= 2)
            }
        } catch (_: Exception) { false }
    }

    private fun probeOne(c: Context, item: Item): R {
        val now = System.currentTimeMillis()
        // Returns before noteOpen, so no open/close pair is recorded for a blocked item.
        if (Blocage.item(item)) return R(St.DEAD, 0, now)   // élément bloqué : pas de connexion
        Line.noteOpen("probe")
        try {
            return try {
                val conn = URL(Catalog.streamUrl(c, item)).openConnection() as HttpURLConnection
                conn.connectTimeout = 4000
                conn.readTimeout = 4000
                conn.instanceFollowRedirects = true
                val code = conn.responseCode
                if (code !in 200..299) { conn.disconnect(); return R(St.DEAD, 0, now) }
                val buf = ByteArray(32768)
                var total = 0L
                val t0 = System.currentTimeMillis()
                conn.inputStream.use { ins ->
                    // lecture bornée à 3 s ou 1,5 Mo
                    while (System.currentTimeMillis() - t0 < 3000 && total < 1_500_000) {
                        val n = ins.read(buf)
                        if (n < 0) break
                        total += n
                    }
                }
                conn.disconnect()
                // At least 1 ms, so the rate division never divides by zero.
                val dt = (System.currentTimeMillis() - t0).coerceAtLeast(1)
                // Bytes times 8 divided by milliseconds gives kbit/s: 1,500,000 bytes in 3000 ms
                // makes 12,000,000 / 3000 = 4000 kbps.
                val kbps = ((total * 8) / dt).toInt()
                when {
                    // Under 20,000 bytes received counts as DEAD whatever the rate, since a short
                    // burst can give a high kbps.
                    total < 20_000 -> R(St.DEAD, kbps, now)
                    kbps < 1200 -> R(St.POOR, kbps, now)
                    else -> R(St.OK, kbps, now)
                }
            } catch (_: Exception) { R(St.DEAD, 0, now) }
        } finally { Line.noteClose("probe") }
    }

    fun summary(c: Context): String {
        ensure(c)
        val cx = LangueApp.envelopper(c)
        // While the scan waits for a line, the wait reason is shown instead of the progress count.
        if (running && waitingLine) return s(cx, when (waitingEtat) {
            SondeLigne.Etat.OCCUPEE -> fr.alvonor.montv.R.string.sondes_attente_occupee
            SondeLigne.Etat.AMBIGUE -> fr.alvonor.montv.R.string.sondes_attente_ambigue
            SondeLigne.Etat.INCONNUE -> fr.alvonor.montv.R.string.sondes_attente_inconnue
            else -> fr.alvonor.montv.R.string.sondes_attente_flux_local
        })
        if (running) return n(cx, fr.alvonor.montv.R.plurals.sondes_en_cours, total, done, total)
        if (results.isEmpty()) return s(cx, fr.alvonor.montv.R.string.sondes_jamais_testees)
        val ok = results.values.count { it.st == St.OK }
        val poor = results.values.count { it.st == St.POOR }
        val dead = results.values.count { it.st == St.DEAD }
        return s(cx, fr.alvonor.montv.R.string.sondes_dernier_test, ok, poor, dead)
    }

    /**
     * @param auto relevé lancé sans action de l'utilisateur : l'attente d'une ligne libre est
     * bornée à AUTO_ATTENTE_MAX_MS. Les pauses (lecture, aperçu) sont attendues sans borne.
     */
    fun start(c: Context, items: List<Item>, progress: (Int, Int) -> Unit, finished: (Int, Int, Int) -> Unit, auto: Boolean = false) {
        if (running || Tor.enabled(c)) return
        ensure(c)
        val app = c.applicationContext
        // Set on the calling thread before the worker starts, so a second start call returns at
        // once.
        running = true
        stopRequested = false
        done = 0
        Thread {
            val live = items.filter { it.kind == Kind.LIVE }
            // Regroupement par chaîne : on sonde d'abord la copie de meilleure qualité ;
            // dès qu'une copie répond OK, le reste du groupe est sauté.
            val groups = LinkedHashMap<String, MutableList<Item>>()
            for (it in live) groups.getOrPut(Channels.groupKey(it)) { mutableListOf() }.add(it)
            // Items whose group key is empty are never probed, and total counts groups, not items.
            val toProbe = groups.filterKeys { it.isNotEmpty() }
            total = toProbe.size
            val now = System.currentTimeMillis()
            var cedeLigne = false
            for ((_, membres) in toProbe) {
                if (stopRequested || cedeLigne) break
                for (item in membres.sortedByDescending { Channels.quality(it.title) }) {
                    if (stopRequested) break
                    val prev = results["LIVE:" + item.id]
                    // Freshness is judged against the scan start time, so a long scan does not
                    // re-probe copies it has just tested.
                    if (prev != null && now - prev.ts < FRESH_MS) {
                        // A fresh OK ends the group; a fresh POOR or DEAD only skips this copy.
                        if (prev.st == St.OK) break   // groupe couvert par un résultat frais
                        continue
                    }
                    var ligneOk = false
                    while (!ligneOk && !stopRequested) {  // attend que la ligne soit libre
                        while (paused && !stopRequested) Thread.sleep(2000)  // attend la fin de la lecture ou de l'aperçu
                        if (!waitForLine(app, item, auto)) {
                            // ligne indisponible : on arrête le balayage
                            cedeLigne = !stopRequested
                            break
                        }
                        // waitForLine recorded an open for "probe" before returning true, so it is
                        // closed here before waiting out the new pause and asking for the line
                        // again.
                        if (paused) { Line.noteClose("probe"); continue }  // une lecture a pris la ligne entre-temps
                        ligneOk = true
                    }
                    if (!ligneOk) break
                    // probeOne records its own open and close, so the open from waitForLine is closed here.
                    Line.noteClose("probe")
                    val r = probeOne(app, item)
                    // probeOne returns no tag; it is taken from the title here so rebuildStats can
                    // group by it.
                    results["LIVE:" + item.id] = R(r.st, r.kbps, r.ts, Channels.tagOf(item.title))
                    save(app)
                    if (r.st == St.OK) break   // copie saine : reste du groupe couvert
                    // sinon, essayer les copies suivantes
                }
                // Counts groups, including ones skipped or cut short by a stop.
                done++
                // sauvegarde régulière : un arrêt en plein balayage ne perd pas le travail
                if (done % 10 == 0) { save(app); progress(done, total) }
            }
            save(app)
            rebuildStats()
            // Balayage interrompu faute de ligne : le relevé automatique redevient dû dans un jour environ.
            if (cedeLigne) {
                try {
                    app.getSharedPreferences("montv", 0).edit()
                        .putLong("probeAuto2", System.currentTimeMillis() - 6L * 24 * 60 * 60 * 1000)
                        .apply()
                } catch (_: Exception) {}
            }
            running = false
            waitingLine = false; waitingEtat = null
            finished(results.values.count { it.st == St.OK }, results.values.count { it.st == St.POOR }, results.values.count { it.st == St.DEAD })
        }.start()
    }
}
