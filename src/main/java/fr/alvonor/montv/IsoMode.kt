package fr.alvonor.montv

import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Build
import android.provider.Settings
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.Locale

/**
 * Mode ISO : détection du système LBC TV OS et réglages système associés
 * (langue, fuseau horaire, fin d'assistant).
 */
object IsoMode {
    private const val TAG = "MonTVDiag"

    // Mémos : une fois le mode ISO confirmé (ou infirmé sur cet appareil), pas de question en boucle.
    @Volatile private var memo: Boolean? = null
    /**
     * Only true is kept; false is rechecked on every call.
     */
    @Volatile private var secoursMemo: Boolean = false

    /** Lecture d'une propriété système : SystemProperties par réflexion d'abord, commande getprop sinon. */
    private fun propriete(nom: String): String? {
        try {
            val p = Class.forName("android.os.SystemProperties")
            // An unset property comes back as an empty string, not null, so getprop runs only when
            // reflection fails.
            val v = p.getMethod("get", String::class.java, String::class.java).invoke(null, nom, "") as? String
            if (v != null) return v
        } catch (_: Throwable) {}
        return try {
            val pr = Runtime.getRuntime().exec(arrayOf("getprop", nom))
            val v = pr.inputStream.bufferedReader().use { it.readText() }.trim()
            // The output is read to the end before waitFor.
            pr.waitFor()
            v
        } catch (_: Throwable) { null }
    }

    /** Mode ISO selon IsoAssistant.estIso : version lue, ou repli sur le fabricant. */
    fun actif(c: Context): Boolean = memo ?: try {
        val lu = propriete("ro.lbctv.os.version")
        // A blank version with manufacturer "LBC TV OS" becomes "(fabricant)". Otherwise the raw
        // value passes on, so an empty string still reaches estIso.
        val v = if (lu.isNullOrBlank() && Build.MANUFACTURER == "LBC TV OS") "(fabricant)" else lu
        if (v == null) false else {
            val appliSysteme = (c.applicationContext.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0
            IsoAssistant.estIso(v, appliSysteme).also { memo = it }
                .also { if (it) Log.i(TAG, "Mode ISO actif (LBC TV OS $v)") }
        }
    } catch (_: Throwable) { false }

    /** Drapeau de secours : démarrage sans aucun assistant (ro.lbctv.secours ou lbctv_secours). */
    fun secours(c: Context): Boolean {
        // Once true, neither the property nor the setting is read again.
        if (secoursMemo) return true
        if (!actif(c)) return false
        val s = try {
            // The global setting is read only when the property is not "1".
            propriete("ro.lbctv.secours")?.trim() == "1" ||
                Settings.Global.getInt(c.contentResolver, "lbctv_secours", 0) == 1
        } catch (_: Throwable) { false }
        if (s) {
            secoursMemo = true
            Log.i(TAG, "Mode ISO : démarrage de secours (sans assistant)")
        }
        return s
    }

    /** Change la langue du système (LocalePicker par réflexion), puis applique le fuseau par défaut. */
    fun appliquerLangue(c: Context, tag: String): Boolean = try {
        if (!actif(c)) false else {
            val loc = Locale.forLanguageTag(tag)
            val p = Class.forName("com.android.internal.app.LocalePicker")
            p.getMethod("updateLocale", Locale::class.java).invoke(null, loc)
            Log.i(TAG, "Langue du système : $tag")
            Langues.changer()
            // The result does not depend on this call, since appliquerFuseau catches its own
            // errors.
            appliquerFuseau(c, tag)
            true
        }
    } catch (e: Throwable) {
        // Reflection wraps thrown errors, so the cause's name is logged when present.
        Log.w(TAG, "Langue du système refusée (${(e.cause ?: e).javaClass.simpleName})")
        false
    }

    /** Textes tirés des ressources de l'application. */
    fun textes(c: Context): Textes = ResTextes(c)

    /** Règle le fuseau horaire par défaut associé à la langue. */
    fun appliquerFuseau(c: Context, tag: String): Boolean = try {
        val zone = IsoAssistant.fuseauParDefaut(tag)
        if (zone == null || !actif(c)) false else {
            val am = c.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            am.setTimeZone(zone)
            Log.i(TAG, "Fuseau horaire par défaut : $zone")
            true
        }
    } catch (e: Throwable) {
        Log.w(TAG, "Fuseau horaire refusé (${e.javaClass.simpleName})")
        false
    }

    /** Assistant système à ouvrir : mode ISO actif, hors secours, selon IsoAssistant. */
    fun systemeAFaire(c: Context): Boolean = try {
        // The checks are ordered so that secours and the stored state are read only in ISO mode.
        actif(c) && !secours(c) && IsoAssistant.systemeAFaire(
            true,
            PremierInstallation.stockage(c).lire("gdPcSysteme"),
            PremierInstallation.etape(c).disjoncteurSuspendu(),
        )
    } catch (_: Throwable) { false }

    /** Porte ISO : ouvre l'assistant système quand il reste à faire. */
    fun porte(a: Activity): Boolean {
        if (!systemeAFaire(a)) return false
        return try {
            // Runs before startActivity. If it throws, no assistant is opened and false is
            // returned.
            PremierAiguillage.installer(a)
            a.startActivity(
                PremierLancementActivity.systeme(a)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            )
            true
        } catch (t: Throwable) {
            Log.w(TAG, "Porte ISO : assistant non ouvert (${t.javaClass.simpleName})")
            false
        }
    }

    /** Fin d'assistant du mode ISO : met à 1 les réglages de fin (Global et Secure) ;
     *  journalise seulement si un réglage a été écrit. */
    fun terminerAssistant(c: Context) {
        try {
            if (!actif(c)) return
            val r = c.contentResolver
            // Stays true when every setting is already 1, so repeat calls write nothing and stay
            // silent. A failure midway keeps earlier writes.
            var pret = true
            for (k in IsoAssistant.REGLAGES_GLOBAL_FIN) {
                if (Settings.Global.getInt(r, k, 0) != 1) {
                    Settings.Global.putInt(r, k, 1); pret = false
                }
            }
            for (k in IsoAssistant.REGLAGES_SECURE_FIN) {
                if (Settings.Secure.getInt(r, k, 0) != 1) {
                    Settings.Secure.putInt(r, k, 1); pret = false
                }
            }
            if (!pret) Log.i(TAG, "Assistant ISO terminé : système marqué configuré")
        } catch (e: Throwable) {
            Log.w(TAG, "Assistant ISO : réglages de fin non écrits (${e.javaClass.simpleName})")
        }
    }

}
