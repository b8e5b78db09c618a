package fr.alvonor.montv

import android.content.Context
import android.content.SharedPreferences

// Préférences dédiées à l'appareil (secrets YouTube/WARP) : fichier `montv-appareil`
// distinct de l'ancien fichier partagé `montv`.
object Secrets {
    private const val NOM = "montv-appareil"

    @Volatile
    private var fait = false

    // Clés déplacées depuis l'ancien fichier partagé `montv`.
    private val CLES = listOf(
        "ytRefresh", "warpPriv", "warpPeer", "warpEndpoint", "warpV4", "warpV6", "warpOn", "warpAuto"
    )

    fun prefs(c: Context): SharedPreferences {
        val app = c.applicationContext
        val p = app.getSharedPreferences(NOM, Context.MODE_PRIVATE)
        // Double-checked with @Volatile, so the migration runs at most once per process, even if
        // it fails.
        if (!fait) {
            synchronized(this) {
                if (!fait) {
                    migrer(app, p)
                    fait = true
                }
            }
        }
        return p
    }

    // Recopie les anciennes clés vers le fichier appareil (sans écraser une valeur déjà
    // présente), puis ne les retire de l'ancien fichier que si la copie a été enregistrée.
    private fun migrer(a: Context, dst: SharedPreferences) {
        runCatching {
            val vieux = a.getSharedPreferences("montv", Context.MODE_PRIVATE)
            val ed = dst.edit()
            val stripper = vieux.edit()
            var touche = false
            for (k in CLES) {
                val v = vieux.all[k] ?: continue
                touche = true
                // A value already present in the new file wins, but the key is still removed from
                // the old file.
                if (!dst.contains(k)) {
                    when (v) {
                        is String -> ed.putString(k, v)
                        is Boolean -> ed.putBoolean(k, v)
                        is Int -> ed.putInt(k, v)
                        is Long -> ed.putLong(k, v)
                        is Float -> ed.putFloat(k, v)
                    }
                }
                stripper.remove(k)
            }
            // commit() is synchronous. The old keys are removed only after the new file has been
            // saved, and nothing is written when no key was found.
            if (touche && ed.commit()) stripper.commit()
        }
    }
}
