package fr.alvonor.montv

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log

/**
 * Reçoit les résultats d'installation (transmis à MajIsoMoteur) et la réponse
 * d'Android à la désinstallation lancée par le retour arrière.
 */
class MajIsoResultReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        try {
            // Réponse d'Android à la désinstallation du retour arrière : on la journalise.
            if (i.action == MajIsoRetour.ACTION_RETOUR) {
                // -999 is logged when Android sent no status extra.
                val etat = i.getIntExtra(PackageInstaller.EXTRA_STATUS, -999)
                val detail = i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: ""
                MajIsoJournal.ecrire(c, "Retour arrière : réponse d'Android, état $etat $detail")
                return
            }
            MajIsoMoteur.surResultat(c, i)
        } catch (e: Throwable) {
            Log.w("MonTVDiag", "MajISO : résultat illisible (${e.javaClass.simpleName})")
        }
    }
}
