package fr.alvonor.montv

import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Build
import android.util.Log

import java.io.File

/**
 * Filet « plante au démarrage » des mises à jour in-app :
 *  - chaque démarrage surveillé est marqué dans un fichier ;
 *  - l'accueil affiché 30 s valide la version ;
 *  - des démarrages non terminés répétés en 10 min : la mise à jour est
 *    désinstallée et la version est écartée pendant 7 jours.
 */
object MajIsoRetour {
    private const val TAG = "MonTVDiag"
    const val PREFS = "montv-majiso"
    const val K_AUTO_CODE = "autoCode"     // versionCode à valider (0 = aucune)
    const val K_AUTO_LE = "autoLe"         // epoch ms de l'installation auto
    const val K_VALIDE = "valide"          // dernière version validée
    const val K_NOIRES = "noires"          // versions écartées
    const val K_RETOUR_CODE = "retourCode" // dernier retour subi (code fautif)
    const val K_RETOUR_LE = "retourLe"     // epoch ms du retour
    private fun marques(c: Context) = File(c.filesDir, "majiso-demarrages.txt")

    private fun prefs(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private fun codeInstalle(c: Context): Long {
        val pi = c.packageManager.getPackageInfo(c.packageName, 0)
        // longVersionCode exists from API 28. Older devices only expose the int versionCode.
        return if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()
    }
    private fun miseAJourPresente(c: Context): Boolean =
        (c.applicationInfo.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
    // Seul le processus principal surveille les démarrages.
    private fun processusPrincipal(c: Context): Boolean =
        Build.VERSION.SDK_INT < 28 || Application.getProcessName() == c.packageName

    /** Surveillance active = mise à jour in-app pas encore validée. */
    fun enSurveillance(c: Context): Boolean = runCatching {
        val p = prefs(c)
        MajIsoRegles.enSurveillance(codeInstalle(c), p.getLong(K_AUTO_CODE, 0), p.getLong(K_AUTO_LE, 0), p.getLong(K_VALIDE, 0), System.currentTimeMillis())
    }.getOrDefault(false)

    /** Premier code du processus : marque le démarrage, réagit aux plantages répétés. */
    fun auDemarrage(c: Context) {
        runCatching {
            if (!processusPrincipal(c) || !enSurveillance(c)) return
            val maintenant = System.currentTimeMillis()
            val r = MajIsoRegles.demarrage(true, miseAJourPresente(c), lire(marques(c)), maintenant)
            // The marks file is not written on rollback because retirer deletes it.
            if (r.retour == MajIsoRegles.Retour.RETOUR_ARRIERE) { retirer(c, maintenant, 3); return }
            marques(c).writeText(MajIsoRegles.ecrireMarques(r.marques))
        }.onFailure { runCatching { Log.w(TAG, "Retour arrière : démarrage non surveillé (${it.javaClass.simpleName})") } }
    }

    /** Plus de 3 démarrages récents sans validation : même décision de retour
     *  arrière, sans compter la marque du démarrage en cours. */
    fun verifier(c: Context) {
        runCatching {
            if (!processusPrincipal(c) || !enSurveillance(c)) return
            val maintenant = System.currentTimeMillis()
            val recentes = MajIsoRegles.marquesRecentes(MajIsoRegles.lireMarques(lire(marques(c))), maintenant)
            // Three or fewer recent marks, the current start included, never trigger a rollback
            // here.
            if (recentes.size <= 3) return
            val r = MajIsoRegles.decisionRetour(true, miseAJourPresente(c),
                recentes.dropLast(1), maintenant)
            if (r == MajIsoRegles.Retour.RETOUR_ARRIERE) retirer(c, maintenant, recentes.size - 1)
        }
    }

    /** Accueil affiché 30 s : la version est validée, on cesse la surveillance. */
    fun valider(c: Context) {
        runCatching {
            if (!enSurveillance(c)) return
            marques(c).delete()
            // commit() writes synchronously, so the validation persists even if the process ends
            // right after.
            prefs(c).edit().putLong(K_VALIDE, codeInstalle(c)).commit()
            MajIsoJournal.ecrire(c, "Version ${codeInstalle(c)} validée (accueil affiché 30 s)")
        }
    }

    private fun retirer(c: Context, maintenant: Long, nb: Int) {
        val code = codeInstalle(c)
        val p = prefs(c)
        MajIsoJournal.ecrire(c, "RETOUR ARRIÈRE : version $code plantée au démarrage ($nb démarrages non terminés en 10 min) : mise à jour retirée, version écartée 7 jours")
        // The exclusion and the rollback record are committed before the uninstall starts, so they
        // exist whatever happens to the process next.
        p.edit()
            .putString(K_NOIRES, MajIsoRegles.ecrireNoires(MajIsoRegles.ajouterNoire(MajIsoRegles.lireNoires(p.getString(K_NOIRES, null)), code, maintenant)))
            .putLong(K_RETOUR_CODE, code).putLong(K_RETOUR_LE, maintenant).commit()
        marques(c).delete()
        // Désinstalle la mise à jour ; la réponse d'Android arrive par ACTION_RETOUR.
        val piResultat = PendingIntent.getBroadcast(c, 0x1126,
            Intent(c, MajIsoResultReceiver::class.java).setAction(ACTION_RETOUR),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
        c.packageManager.packageInstaller.uninstall(c.packageName, piResultat.intentSender)
        // autoCode 0 means none, so later starts are no longer monitored.
        prefs(c).edit().putLong(K_AUTO_CODE, 0).commit()
    }

    const val ACTION_RETOUR = "fr.example.montv.MAJISO_RETOUR"
    /**
     * An absent or unreadable file gives null instead of throwing.
     */
    private fun lire(f: File): String? = runCatching { if (f.isFile) f.readText() else null }.getOrNull()
}
