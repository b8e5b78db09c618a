package fr.alvonor.montv

import android.accessibilityservice.AccessibilityService
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log

/**
 * Extinction / redémarrage par une cascade de méthodes :
 *
 *  1. **directe** — `PowerManager` (`reboot` pour redémarrer ; pour éteindre,
 *     `shutdown` par réflexion puis l'intent `REQUEST_SHUTDOWN`), puis clé
 *     `sys.powerctl`. Réservée à une appli système qui tient
 *     `android.permission.REBOOT` (ou `SHUTDOWN` pour éteindre) ;
 *  2. **menu_systeme** — ouvre le menu Alim. via le service d'accessibilité
 *     (GLOBAL_ACTION_POWER_DIALOG, API ≥ 21) ; l'utilisateur appuie ensuite.
 *  3. **manuel** — une boîte indique la marche à suivre.
 *
 * La décision « afficher ou non » est portée par [visible] et recalculée à chaque
 * appel, donc elle suit l'octroi/le retrait de permission.
 */
object Alimentation {

    private const val TAG = "MonTVPower"

    /** `true` si l'appli est installée en tant qu'appli système. */
    private fun systeme(c: Context): Boolean =
        (c.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0

    /**
     * A failed permission check counts as not granted, so that method drops out of the cascade.
     */
    private fun permis(c: Context, p: String): Boolean =
        runCatching { c.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED }
            .getOrDefault(false)

    /** Service d'accessibilité connecté, s'il y en a un. */
    internal fun service(): AccessibilityService? =
        HomeWatcherService.instance ?: PiloteDistantService.instance

    /**
     * `true` s'il existe une façon d'éteindre ou de redémarrer sur ce
     * périphérique, ou si le mode ISO est actif.
     */
    fun visible(c: Context): Boolean =
        AlimentationRegles.boutonVisible(
            methodes(c, redemarrer = false),
            methodes(c, redemarrer = true),
            IsoMode.actif(c),
        )

    /** `true` si la cascade de redémarrage propose au moins une méthode. */
    fun redemarrerVisible(c: Context): Boolean =
        AlimentationRegles.redemarrerVisible(methodes(c, redemarrer = true))

    /**
     * Recomputed on every call from live facts, so a granted or revoked permission or a
     * (dis)connected accessibility service shows up on the next call.
     */
    fun methodes(c: Context, redemarrer: Boolean): List<String> =
        AlimentationRegles.methodes(
            redemarrer = redemarrer,
            systeme = systeme(c),
            permReboot = permis(c, AlimentationRegles.PERM_REBOOT),
            permShutdown = permis(c, AlimentationRegles.PERM_SHUTDOWN),
            accessibiliteConnectee = service() != null,
            sdk = Build.VERSION.SDK_INT,
            iso = IsoMode.actif(c),
            sansExt = sansExtinction(c),
        )

    /** Boîtier reconnu par [AlimentationRegles.sansExtinction] (Fire TV, Chromecast). */
    private fun sansExtinction(c: Context): Boolean = AlimentationRegles.sansExtinction(
        Build.MANUFACTURER ?: "", Build.MODEL ?: "", Build.PRODUCT ?: "",
        runCatching {
            // If the feature query throws, the device is treated as not a Fire TV.
            c.packageManager.hasSystemFeature("amazon.hardware.fire_tv")
        }.getOrDefault(false),
    )

    /**
     * Demande confirmation, puis déclenche l'action.
     */
    fun demander(a: Activity, redemarrer: Boolean) {
        // The first method in the cascade picks the note. An empty list gives null, which falls
        // through to the manual note.
        val methode = methodes(a, redemarrer).firstOrNull()
        val note = when (methode) {
            AlimentationRegles.DIRECTE -> ""
            AlimentationRegles.MENU -> "\n\n" + a.getString(R.string.alim_note_menu)
            else -> "\n\n" + a.getString(R.string.alim_note_manuel)
        }
        AlertMolette(a, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(
                a.getString(
                    if (redemarrer) R.string.alim_redemarrer_confirm_titre
                    else R.string.alim_eteindre_confirm_titre,
                ),
            )
            .setMessage(
                a.getString(if (redemarrer) R.string.alim_redemarrer_confirm_msg else R.string.alim_eteindre_confirm_msg) + note,
            )
            .setPositiveButton(
                a.getString(if (redemarrer) R.string.alim_redemarrer_bouton else R.string.alim_eteindre_bouton),
            ) { _, _ ->
                executer(a, redemarrer)
            }
            .setNegativeButton(a.getString(R.string.commun_annuler), null)
            .show()
    }

    /** Déroule la cascade et informe l'utilisateur du résultat. */
    fun executer(a: Activity, redemarrer: Boolean) {
        // Anti-rebond : une nouvelle demande trop proche de la précédente est ignorée.
        val maintenant = SystemClock.elapsedRealtime()
        // Checked before any attempt, so a double press within DELAI_MS never starts a second
        // shutdown or reboot.
        if (!AlimentationRegles.demandeAcceptee(derniereDemande, maintenant)) return
        // Stamped even if every method later fails, so a retry within 10 s is ignored too.
        derniereDemande = maintenant

        // The application context has no task, which is why the shutdown intent below carries
        // FLAG_ACTIVITY_NEW_TASK.
        val app = a.applicationContext

        // Les essais ne sont évalués que par la cascade, dans son ordre.
        val (resultat, methode) = AlimentationRegles.cascade(
            methodes(app, redemarrer),
            mapOf(
                AlimentationRegles.DIRECTE to { directe(app, redemarrer) },
                AlimentationRegles.MENU to { service()?.performGlobalAction(AccessibilityService.GLOBAL_ACTION_POWER_DIALOG) == true },
            ),
        )
        Log.i(TAG, "alimentation redemarrer=$redemarrer résultat=$resultat méthode=$methode")
        // R_DIRECTE only means a request was sent without an exception, not that the device is
        // actually going down.
        when (resultat) {
            AlimentationRegles.R_DIRECTE -> Actions.toast(
                a,
                a.getString(
                    if (redemarrer) R.string.alim_toast_redemarrage
                    else R.string.alim_toast_extinction,
                ),
            )
            AlimentationRegles.R_MENU -> Actions.toast(a, a.getString(R.string.alim_toast_menu))
            else -> AlertMolette(a, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(a.getString(R.string.alim_manuel_titre))
                .setMessage(a.getString(R.string.alim_manuel_msg))
                .setPositiveButton(a.getString(R.string.commun_ok), null)
                .show()
        }
    }

    /** Instant (`elapsedRealtime`) de la dernière demande acceptée. */
    @Volatile private var derniereDemande = 0L

    /**
     * Méthode directe : `PowerManager`, puis `REQUEST_SHUTDOWN` pour l'extinction,
     * puis la clé `sys.powerctl` en dernier recours. `true` si une demande a été
     * envoyée.
     */
    @Suppress("PrivateApi")
    private fun directe(c: Context, redemarrer: Boolean): Boolean {
        val pm = c.getSystemService(Context.POWER_SERVICE) as PowerManager
        val permReboot = permis(c, AlimentationRegles.PERM_REBOOT)
        val permShutdown = permis(c, AlimentationRegles.PERM_SHUTDOWN)

        if (redemarrer) {
            // ── Redémarrage ──
            if (permReboot) {
                // Success means reboot returned without throwing. runCatching is inline, so the
                // return in onSuccess leaves directe itself.
                runCatching { pm.reboot(null) }
                    .onSuccess { return true }
                    .onFailure {
                        Log.w(TAG, "PowerManager.reboot : ${it.javaClass.simpleName}")
                    }
            }
        } else {
            // ── Extinction ──
            // 1) shutdown(confirm=false, reason=null, wait=false) via réflexion.
            if (permReboot) {
                // This reflective path is guarded by the REBOOT permission, not SHUTDOWN. If the
                // hidden method is absent, the NoSuchMethodException is caught and logged, and the
                // intent is tried next.
                runCatching {
                    PowerManager::class.java
                        .getMethod(
                            "shutdown",
                            Boolean::class.javaPrimitiveType,
                            String::class.java,
                            Boolean::class.javaPrimitiveType,
                        )
                        .invoke(pm, false, null, false)
                }.onSuccess { return true }
                    .onFailure {
                        Log.w(TAG, "PowerManager.shutdown : ${it.javaClass.simpleName}")
                    }
            }
            // 2) Intent REQUEST_SHUTDOWN (boîte système) en repli.
            if (permShutdown) {
                // runCatching is inline, so the return true below exits directe as soon as
                // startActivity returns without throwing.
                runCatching {
                    c.startActivity(
                        Intent("com.android.internal.intent.action.REQUEST_SHUTDOWN")
                            .putExtra("android.intent.extra.KEY_CONFIRM", false)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                    return true
                }.onFailure {
                    Log.w(TAG, "REQUEST_SHUTDOWN : ${it.javaClass.simpleName}")
                }
            }
        }

        // ── Repli : clé sys.powerctl surveillée par init ──
        return runCatching {
            // Reached for a reboot that failed or had no REBOOT permission, and for a shutdown
            // once both earlier steps failed or were skipped. true only means the reflective set
            // call did not throw.
            Class.forName("android.os.SystemProperties")
                .getMethod("set", String::class.java, String::class.java)
                .invoke(null, "sys.powerctl", if (redemarrer) "reboot" else "shutdown")
            true
        }.onFailure { Log.w(TAG, "sys.powerctl : ${it.javaClass.simpleName}") }
            .getOrDefault(false)
    }

}
