package fr.alvonor.montv

import java.util.Locale

// Note 0-1000 de la stabilité d'une source, déduite de son comportement réel :
// ouvertures, échecs, coupures, gels, temps lu et délai de démarrage.
// L'historique s'éteint lentement avec le temps. Sans dépendance Android.
object StabiliteRegles {

    // L'expérience d'une source s'efface de moitié tous les 3 jours d'inactivité.
    const val DEMI_VIE_MS = 3L * 24 * 3600 * 1000
    // À partir de ce score, la source est jugée bonne.
    const val SEUIL_STABLE = 800
    // Nombre de sources mémorisées au total (les plus récemment mises à jour sont conservées).
    const val MAX_SOURCES = 400

    // Statistiques disque, AMORTIES (valeurs réelles à faire vieillir via DEMI_VIE_MS).
    data class Stat(
        val ouvertures: Double = 0.0,
        val echecs: Double = 0.0,
        val coupures: Double = 0.0,
        val gels: Double = 0.0,
        val joueS: Double = 0.0,
        val demarrageMs: Double = 0.0,
        val maj: Long = 0L,
    )

    // Fait retomber l'historique vers 0 selon le temps écoulé. Inconnue (maj=0) => inchangée.
    fun vieillir(s: Stat, now: Long): Stat {
        if (s.maj <= 0 || now <= s.maj) return s
        val f = Math.pow(0.5, (now - s.maj).toDouble() / DEMI_VIE_MS)
        return Stat(
            s.ouvertures * f, s.echecs * f, s.coupures * f, s.gels * f,
            s.joueS * f, s.demarrageMs, now,
        )
    }

    fun ouverte(s: Stat?, demarrageMs: Long, now: Long): Stat {
        val v = vieillir(s ?: Stat(), now)
        val d = demarrageMs.coerceIn(0, 60_000).toDouble()
        val dm = if (v.ouvertures < 0.5 || v.demarrageMs <= 0) d else v.demarrageMs * 0.7 + d * 0.3
        return v.copy(ouvertures = v.ouvertures + 1, demarrageMs = dm, maj = now)
    }

    fun echec(s: Stat?, now: Long): Stat {
        val v = vieillir(s ?: Stat(), now)
        return v.copy(echecs = v.echecs + 1, maj = now)
    }
    fun coupure(s: Stat?, now: Long): Stat {
        val v = vieillir(s ?: Stat(), now)
        return v.copy(coupures = v.coupures + 1, maj = now)
    }
    fun gel(s: Stat?, now: Long): Stat {
        val v = vieillir(s ?: Stat(), now)
        return v.copy(gels = v.gels + 1, maj = now)
    }

    // Temps réellement regardé, borné à 12 h par appel.
    fun joue(s: Stat?, ms: Long, now: Long): Stat {
        val v = vieillir(s ?: Stat(), now)
        val add = ms.coerceIn(0, 12L * 3600_000).toDouble() / 1000.0
        return v.copy(joueS = v.joueS + add, maj = now)
    }

    // Note 0-1000, ou null si trop peu de données.
    fun score(s: Stat?, now: Long): Int? {
        if (s == null) return null
        val v = vieillir(s, now)
        val total = v.ouvertures + v.echecs
        // Jugement précaire tant qu'elle a trop peu de preuves de lecture.
        if (total < 1.5 && v.joueS < 120) return null

        val fail = if (total > 0) v.echecs / total else 0.0
        val heures = Math.max(v.joueS, 600.0) / 3600.0
        val pRate = (v.coupures + 2 * v.gels) / heures
        val pDem = Math.max(0.0, v.demarrageMs - 2000) / 40.0

        var note = 1000.0
        note -= fail * 700.0
        note -= Math.min(350.0, pRate * 35.0)
        note -= Math.min(200.0, pDem)
        return note.toInt().coerceIn(0, 1000)
    }

    // Clé de tri : groupe (mauvaises 0, inconnues 1, bonnes 2), puis score, puis ancienneté en départage.
    fun cle(score: Int?, ancien: Int): Long {
        val case = when { score == null -> 1L; score >= SEUIL_STABLE -> 2L; else -> 0L }
        val tier = (score ?: 0).toLong() * 10_000L + ancien.coerceIn(0, 9_999)
        return case * 100_000_000L + tier
    }

    fun idValide(id: String?): Boolean =
        !id.isNullOrEmpty() && id.length <= 80 && id.none { it == ';' || it == '|' || it == '\n' }

    // Sérialisation compacte "id|ouvertures|echecs|coupures|gels|joueS|demarrageMs|maj", sources
    // jointes par ';'. Les N sources les plus récentes sont conservées pour rester légère.
    private fun formatNombre(d: Double): String =
        if (d == Math.floor(d) && d < 1_000_000_000) d.toLong().toString() else "".format(Locale.ROOT, d)

    fun encoder(m: Map<String, Stat>): String =
        m.entries
            .filter { idValide(it.key) }
            .sortedByDescending { it.value.maj }
            .take(MAX_SOURCES)
            .joinToString(";") { (id, s) ->
                listOf(
                    id, formatNombre(s.ouvertures), formatNombre(s.echecs), formatNombre(s.coupures),
                    formatNombre(s.gels), formatNombre(s.joueS), formatNombre(s.demarrageMs), s.maj.toString(),
                ).joinToString("|")
            }

    fun decoder(t: String?): HashMap<String, Stat> {
        val m = HashMap<String, Stat>()
        if (t.isNullOrBlank()) return m
        for (part in t.split(*charArrayOf())) {
            val f = part.split(*charArrayOf())
            if (f.size != 8 || !idValide(f[0])) continue
            try {
                m[f[0]] = Stat(f[1].toDouble(), f[2].toDouble(), f[3].toDouble(), f[4].toDouble(),
                    f[5].toDouble(), f[6].toDouble(), f[7].toLong())
            } catch (_: NumberFormatException) {
                // entrée corrompue : ignorée, le reste est conservé
            }
        }
        return m
    }
}
