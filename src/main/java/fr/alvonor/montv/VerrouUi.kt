/*
 * Entry point for the active profile's lock settings. Using Verrou's rules, it refuses with a
 * toast, opens the lock screen directly in "creer" mode, or first asks whether to change or remove
 * the code. Every path that continues starts VerrouActivity for a result, with a mode string and
 * the tactile flag, so the caller gets the outcome under requestCode.
 */
package fr.alvonor.montv

import android.app.Activity
import android.content.Intent

/** Réglages du verrou parental pour le profil actif. */
object VerrouUi {
    /**
     * Réglages du verrou parental pour le profil actif : refus si le code n'est
     * pas réglable, création s'il n'y a pas encore de code, sinon choix entre
     * changer et retirer. [requestCode] revient à l'activité appelante.
     */
    fun dialogueCodeProfil(a: Activity, tactile: Boolean, requestCode: Int) {
        val id = Profils.actifId(a)
        if (!Verrou.reglable(a, id)) { Actions.toast(a, s(a, R.string.verrou_ui_reglable)); return }
        if (!Verrou.protege(a, id)) { lancer(a, tactile, requestCode, "creer"); return }
        // The message depends on whether sync is connected, and it receives the code length as a
        // format argument.
        AlertMolette(a, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(s(a, R.string.verrou_ui_titre))
            .setMessage(s(a,
                if (Sync.connecte(a)) R.string.verrou_ui_corps_relie else R.string.verrou_ui_corps,
                VerrouCode.LONGUEUR))
            .setPositiveButton(s(a, R.string.verrou_ui_changer)) { _, _ -> lancer(a, tactile, requestCode, "changer") }
            .setNeutralButton(s(a, R.string.verrou_ui_retirer)) { _, _ -> lancer(a, tactile, requestCode, "retirer") }
            .setNegativeButton(s(a, R.string.commun_annuler), null)
            .show()
    }

    /**
     * The "mode" and "tactile" extras are the only inputs passed to the lock screen.
     */
    private fun lancer(a: Activity, tactile: Boolean, requestCode: Int, mode: String) {
        a.startActivityForResult(Intent(a, VerrouActivity::class.java)
            .putExtra("mode", mode).putExtra("tactile", tactile), requestCode)
    }
}
