/*
 * Resolves the live buffer size for a channel. A negative Store.reserveDirect value means adaptive
 * mode: one lazily built ReserveAdaptative, capped at a RAM-based automatic value and seeded from
 * outages saved in preferences, gives per-channel targets, and noterCoupure feeds it and saves the
 * history back. Any other value is used unchanged.
 */
package fr.alvonor.montv

import android.app.ActivityManager
import android.content.Context

object ReserveDirect {
    private const val PREFS = "montv-reserve"

    @Volatile private var pol: ReserveAdaptative? = null

    /**
     * Total RAM in MiB (totalMem / 1048576) plus a low-RAM flag feed RelaisDirect; any failure
     * yields 6000 ms.
     */
    fun auto(c: Context): Int {
        return try {
            val am = c.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val mi = ActivityManager.MemoryInfo()
            am.getMemoryInfo(mi)
            RelaisDirect.reserveMs(mi.totalMem / 1048576, am.isLowRamDevice || DeviceInfo.appareilFaible(c))
        } catch (_: Throwable) {
            6000
        }
    }

    fun ms(c: Context): Int = Store.reserveDirect(c).let { if (it < 0) auto(c) else it }

    fun estAdaptative(c: Context): Boolean = Store.reserveDirect(c) < 0

    fun vitesseAutorisee(
        c: Context,
        decodageLogiciel: Boolean,
    ): Boolean =
        try {
            val p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // A missing "vitesse" key is passed as null so DirectRegles picks the default; on
            // error, speed is allowed only with software decoding.
            DirectRegles.vitesseReservePermise(
                if (p.contains("vitesse")) p.getBoolean("vitesse", false) else null,
                decodageLogiciel,
            )
        } catch (_: Throwable) {
            decodageLogiciel
        }

    /**
     * The ceiling stays at the first call's auto value; an unreadable history leaves it empty.
     */
    @Synchronized
    fun politique(c: Context): ReserveAdaptative =
        pol
            ?: ReserveAdaptative(auto(c)).also { p ->
                try {
                    p.importer(c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("coupures", null))
                } catch (_: Throwable) {}
                pol = p
            }

    /** Réserve cible pour la chaîne : adaptative, ou valeur manuelle. */
    fun pour(
        c: Context,
        chaine: String,
    ): Int = Store.reserveDirect(c).let { if (it < 0) politique(c).cible(chaine, System.currentTimeMillis()) else it }

    /** N'enregistre la coupure que lorsque la réserve est adaptative. */
    fun noterCoupure(
        c: Context,
        chaine: String,
        dureeMs: Long,
    ) {
        if (!estAdaptative(c)) return
        val p = politique(c)
        p.noter(chaine, System.currentTimeMillis(), dureeMs)
        try {
            // Saved after each outage; a failed write leaves only the in-memory history.
            c
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString("coupures", p.exporter())
                .apply()
        } catch (_: Throwable) {}
    }
}
