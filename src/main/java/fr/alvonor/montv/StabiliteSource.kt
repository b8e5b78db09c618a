/*
 * Keeps per-source stability stats in an in-memory map loaded lazily from a single
 * SharedPreferences string. Each event method runs a StabiliteRegles update with the current time
 * on that shared map under one lock, then rewrites the whole encoded map. score and resume read
 * the same map under the same lock. oublierMemo drops the cache so the next access reloads from
 * preferences.
 */
package fr.alvonor.montv

import android.content.Context
import android.content.SharedPreferences

// Mémoire de stabilité des sources : cache en mémoire,
// persisté en SharedPreferences.
object StabiliteSource {
    const val CLE = "stabSources"
    /**
     * Null until first access, when carte fills it from preferences.
     */
    @Volatile private var memo: HashMap<String, StabiliteRegles.Stat>? = null
    private val verrou = Any()

    private fun prefs(c: Context): SharedPreferences = c.applicationContext.getSharedPreferences("montv", Context.MODE_PRIVATE)

    private fun carte(c: Context): HashMap<String, StabiliteRegles.Stat> {
        var m = memo
        if (m == null) {
            // A read exception counts as an empty store, giving an empty map.
            m = StabiliteRegles.decoder(try { prefs(c).getString(CLE, "") } catch (_: Exception) { "" })
            memo = m
        }
        return m
    }

    // Applique une mise à jour sous verrou, puis persiste la carte entière.
    private fun maj(c: Context, id: String?, f: (StabiliteRegles.Stat?, Long) -> StabiliteRegles.Stat) {
        // Invalid ids are rejected before locking, so they never reach the map or storage.
        if (!StabiliteRegles.idValide(id)) return
        synchronized(verrou) {
            val m = carte(c)
            // The rule function ages the entry to now before counting the event; a missing entry
            // starts from a blank Stat.
            m[id!!] = f(m[id], System.currentTimeMillis())
            // encoder keeps only the most recently updated sources, so the stored string is
            // trimmed while the in-memory map is not.
            try { prefs(c).edit().putString(CLE, StabiliteRegles.encoder(m)).apply() } catch (_: Exception) {}
        }
    }

    fun ouverte(c: Context, id: String?, demarrageMs: Long) = maj(c, id) { s, now ->
        StabiliteRegles.ouverte(s, demarrageMs, now)
    }

    fun echec(c: Context, id: String?) = maj(c, id) { s, now -> StabiliteRegles.echec(s, now) }

    fun coupure(c: Context, id: String?) = maj(c, id) { s, now -> StabiliteRegles.coupure(s, now) }

    fun gel(c: Context, id: String?) = maj(c, id) { s, now -> StabiliteRegles.gel(s, now) }

    fun joue(c: Context, id: String?, ms: Long) {
        // Playback under one second is ignored, so 800 ms writes nothing.
        if (ms < 1000) return
        maj(c, id) { s, now -> StabiliteRegles.joue(s, ms, now) }
    }

    // Lecture directe depuis la mémoire.
    fun score(c: Context, id: String?): Int? {
        if (!StabiliteRegles.idValide(id)) return null
        return synchronized(verrou) { StabiliteRegles.score(carte(c)[id!!], System.currentTimeMillis()) }
    }

    fun resume(c: Context, id: String?): String = synchronized(verrou) {
        val s = if (StabiliteRegles.idValide(id)) carte(c)[id!!] else null
        // Unknown or invalid ids get this text, while a known source with too little data still
        // gets a line with an empty score.
        if (s == null) return "pas encore jugée"
        val note = StabiliteRegles.score(s, System.currentTimeMillis())
        "score ${note ?: ""}" + "" +
            "${Math.round(s.ouvertures)}, échecs ${Math.round(s.echecs)}, " +
            "coupures ${Math.round(s.coupures)}, gels ${Math.round(s.gels)}, " +
            "${Math.round(s.joueS / 60)} min, démarrage ${Math.round(s.demarrageMs / 100) / 10.0}" + ""
    }

    fun oublierMemo() { memo = null }
}
