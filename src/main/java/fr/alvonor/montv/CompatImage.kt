package fr.alvonor.montv

import android.content.Context
import android.os.Build

/**
 * Mode de compatibilite d'image.
 * Reglage : SharedPreferences "montv-compat-image" (getInt "mode", absent = auto).
 */
object CompatImage {
    private const val PREFS = "montv-compat-image"

    /** Valeur forcee du reglage, ou null = automatique. */
    fun reglage(c: Context): Int? = runCatching {
        val p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // contains is checked first because getInt's default cannot tell an absent key from a
        // forced 0.
        if (p.contains("mode")) p.getInt("mode", 0) else null
    }.getOrNull()

    fun setReglage(c: Context, v: Int?) {
        runCatching {
            val e = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            // Null removes the key, so reading falls back to automatic. Other values are clamped
            // to 0..3, so 7 is stored as 3.
            if (v == null) e.remove("mode") else e.putInt("mode", v.coerceIn(0, 3))
            e.apply()
        }
    }

    /** Appareil "bbox" selon le modele et le fabricant. */
    fun estBbox(): Boolean = DirectRegles.estBbox(Build.MODEL, Build.MANUFACTURER)

    /** Mode effectif selon le reglage et l'appareil. */
    fun mode(c: Context): Int = DirectRegles.compatImageMode(reglage(c), estBbox(), DeviceInfo.estChromecast())

    /** Mode retenu sans reglage force. */
    fun modeAuto(): Int = DirectRegles.compatImageMode(null, estBbox(), DeviceInfo.estChromecast())
}
