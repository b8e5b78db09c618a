package fr.alvonor.montv

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings

/**
 * Configuration du détecteur d'écran d'accueil : service d'accessibilité et permission
 * d'affichage par-dessus les autres applis.
 */
object HomeSetup {
    /** Les dialogues sont affichés un seul à la fois : une file les empêche de se chevaucher. */
    internal val file = FileAttente({ SystemClock.elapsedRealtime() }, { r -> Handler(Looper.getMainLooper()).post(r) })
    /**
     * Full component name as stored in the accessibility setting, package then class,
     * slash-separated.
     */
    private fun serviceId(a: Activity) = "${a.packageName}/${HomeWatcherService::class.java.name}"

    fun serviceOn(a: Activity): Boolean {
        // The setting can be null when no service was ever enabled. The empty string then matches
        // nothing, so the result is false.
        val flat = Settings.Secure.getString(a.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: ""
        // Entries are colon-separated. An entry counts if it equals the full component name,
        // ignoring case, or merely ends with the class's simple name.
        return flat.split(':').any { it.equals(serviceId(a), true) || it.endsWith("HomeWatcherService") }
    }

    fun overlayOn(a: Activity): Boolean = Settings.canDrawOverlays(a)

    /** Vrai quand le détecteur et sa permission sont actifs. */
    fun ready(a: Activity): Boolean = serviceOn(a) && overlayOn(a)

    /**
     * File d'affichage : montre le dialogue maintenant si aucun autre n'est ouvert, sinon dès que le
     * précédent se ferme. [intro] est placé en tête du message.
     */
    fun show(a: Activity, intro: String? = null) = file.poser { fin ->
        // Activité déjà terminée ou détruite → saute et passe au suivant : sinon le dialogue ne se
        // ferme jamais et tous les messages suivants restent bloqués derrière.
        if (a.isFinishing || a.isDestroyed) fin() else afficher(a, intro, fin)
    }

    private fun afficher(a: Activity, intro: String?, fin: () -> Unit) {
        // Status is read once when the dialog is built. It is not refreshed while the dialog stays
        // open.
        val svc = if (serviceOn(a)) "✔" else "✖"
        val ovl = if (overlayOn(a)) "✔" else "✖"
        val ctx = LangueApp.envelopper(a)
        val body = ctx.s(R.string.home_setup_corps, svc, a.applicationContext.getString(R.string.home_service_label), ovl, "→")
        val msg = if (intro != null) listOf(intro, body).joinToString("\n\n") else body
        val builder = AlertMolette(a, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(ctx.s(R.string.home_setup_titre))
            .setMessage(msg)
        // A settings button is offered only for what is still missing. With both granted, only the
        // negative button remains, labelled as done.
        if (!serviceOn(a)) {
            builder.setPositiveButton(ctx.s(R.string.home_setup_btn_accessibilite)) { _, _ ->
                open(a, Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
            }
        }
        if (!overlayOn(a)) {
            builder.setNeutralButton(ctx.s(R.string.home_setup_btn_affichage)) { _, _ ->
                open(a, Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${a.packageName}")))
            }
        }
        builder.setNegativeButton(ctx.s(if (ready(a)) R.string.content_btn_termine else R.string.commun_plus_tard), null)
        // Une fois fermé (OK ou retour), on libère la file pour le dialogue suivant.
        builder.setOnDismissListener { fin() }
        BoutonsEgaux.appliquer(builder.show())
    }

    fun ouvrirAffichageDessus(a: Activity) =
        open(a, Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${a.packageName}")))

    fun ouvrirAccessibilite(a: Activity) = open(a, Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))

    /**
     * Tries the specific screen, then general settings, then a toast. Exceptions never reach the
     * caller.
     */
    private fun open(a: Activity, i: Intent) = try {
        a.startActivity(i)
    } catch (e: Exception) {
        try {
            a.startActivity(Intent(Settings.ACTION_SETTINGS))
        } catch (e2: Exception) {
            Actions.toast(a, LangueApp.envelopper(a).s(R.string.home_setup_toast_parametres))
        }
    }
}
