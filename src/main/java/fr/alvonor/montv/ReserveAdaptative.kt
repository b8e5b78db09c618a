package fr.alvonor.montv

/**
 * Réserve du direct adaptée aux coupures récentes : celles de la chaîne en
 * cours pèsent davantage que celles des autres chaînes sur l'appareil.
 */
class ReserveAdaptative(val plafondMs: Int) {
    class Coupure(val cle: String, val instant: Long, val dureeMs: Long)

    private val coupures = ArrayList<Coupure>()

    @Synchronized
    fun noter(chaine: String, maintenant: Long, dureeMs: Long) {
        /**
         * Negative durations become 0 and anything above 60 s is capped, so a single outlier
         * cannot dominate the longest-cut rule.
         */
        coupures.add(Coupure(cle(chaine), maintenant, dureeMs.coerceIn(0L, 60000L)))
        /**
         * Oldest entries go first, so at most 40 cuts are kept.
         */
        while (coupures.size > MAX_COUPURES) coupures.removeAt(0)
    }

    @Synchronized
    fun cible(chaine: String, maintenant: Long): Int {
        // Oublie les coupures trop anciennes et celles datées de plus d'une minute dans le futur.
        coupures.removeAll { maintenant - it.instant >= FENETRE_CHAINE_MS || maintenant < it.instant - 60_000L }
        val cleChaine = cle(chaine)
        val memeChaine = coupures.filter { it.cle == cleChaine }
        // Other channels count only for 10 minutes, while same-channel cuts last the whole
        // 20-minute window.
        val autres = coupures.count { it.cle != cleChaine && maintenant - it.instant < FENETRE_APPAREIL_MS }
        // With 2 cuts on this channel and 3 elsewhere: 2*2000 + 2500 + 3*1000 = 9500 ms.
        val base = memeChaine.size * PAS_CHAINE_MS + BASE_MS.toLong() + autres * PAS_APPAREIL_MS
        // Au moins une seconde de plus que la plus longue coupure connue de la chaîne.
        val brut = memeChaine.maxOfOrNull { it.dureeMs }?.let { maxOf(base, it + 1000L) } ?: base
        // The lower bound is min(BASE, plafond) so coerceIn never gets a minimum above its maximum
        // when plafond is under 2500.
        return brut.coerceIn(minOf(BASE_MS, plafondMs).toLong(), plafondMs.toLong()).toInt()
    }

    /** Format compact : `clé,instant,durée;…`. */
    @Synchronized
    fun exporter() = coupures.joinToString(";") { "${it.cle},${it.instant},${it.dureeMs}" }

    @Synchronized
    fun importer(s: String?) {
        coupures.clear()
        s?.split(';')?.forEach {
            val f = it.split(',')
            // Entries without exactly three fields or with a non-numeric instant or duration are
            // dropped silently. Imported durations are not re-clamped.
            if (f.size == 3) f[1].toLongOrNull()?.let { ts ->
                f[2].toLongOrNull()?.let { dur -> coupures.add(Coupure(f[0].take(16), ts, dur)) }
            }
        }
        while (coupures.size > MAX_COUPURES) coupures.removeAt(0)
    }

    /** Vitesse de lecture suggérée selon l'écart entre la réserve mesurée et la cible. */
    fun vitesse(
        mesureMs: Long,
        cibleMs: Int,
        actuelle: Float,
    ): Float = when {
        // Hysteresis, with a target of 5000: above 5800 speed up, below 4200 slow down. Otherwise
        // 1x returns only within 200 ms of the target, else the current speed is kept.
        mesureMs > cibleMs + MARGE_MS -> RATTRAPAGE
        mesureMs < cibleMs - MARGE_MS -> RALENTI
        (actuelle > 1f && mesureMs <= cibleMs + MARGE_MS / 4) || (actuelle < 1f && mesureMs >= cibleMs - MARGE_MS / 4) -> 1f

        else -> actuelle
    }

    companion object {
        const val BASE_MS = 2500
        const val PAS_CHAINE_MS = 2000
        const val PAS_APPAREIL_MS = 1000
        const val MARGE_MS = 800
        const val FENETRE_CHAINE_MS = 20 * 60_000L
        const val FENETRE_APPAREIL_MS = 10 * 60_000L
        const val MAX_COUPURES = 40

        const val RATTRAPAGE = 1.04f
        const val RALENTI = 0.97f

        // --- Saut du retard accumulé ---
        // Retard minimal au-delà duquel on saute au lieu de rattraper.
        const val SAUT_SEUIL_MS = 8_000L
        /**
         * A target of 5000 gives 8000, and a target of 7000 gives 9000.
         */
        fun seuilSaut(cibleMs: Int) = maxOf(SAUT_SEUIL_MS, cibleMs + 2_000L)

        // Hors `toutMoment`, on ne saute que dans les deux minutes qui suivent une coupure,
        // avec une pause minimale entre deux sauts.
        const val SAUT_APRES_COUPURE_MS = 120_000L
        const val SAUT_PAUSE_MS = 30_000L
        // Pause minimale entre deux sauts quand `toutMoment` est vrai.
        const val SAUT_PAUSE_TOUT_MOMENT_MS = 150_000L

        // Nombre de dépassements du seuil requis avant un saut.
        const val SAUT_CONFIRMATIONS = 2

        fun doitSauter(
            mesureMs: Long,
            cibleMs: Int,
            depuisCoupureMs: Long,
            depuisSautMs: Long,
            depassements: Int,
            toutMoment: Boolean = false,
        ): Boolean {
            if (mesureMs <= seuilSaut(cibleMs) || depassements < SAUT_CONFIRMATIONS) return false
            if (toutMoment) return depuisSautMs >= SAUT_PAUSE_TOUT_MOMENT_MS
            // A negative time since the cut always refuses the jump.
            return depuisCoupureMs in 0..SAUT_APRES_COUPURE_MS && depuisSautMs >= SAUT_PAUSE_MS
        }

        // Clé courte : hash hexadécimal de la chaîne.
        fun cle(chaine: String) = Integer.toHexString(chaine.hashCode())
    }
}
