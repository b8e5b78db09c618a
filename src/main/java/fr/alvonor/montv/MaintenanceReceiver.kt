package fr.alvonor.montv

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import java.io.File

/**
 * Commandes de maintenance invocables par broadcast (adb), sans écran : sauvegarde, restauration,
 * synchro, état, état YouTube et rapport d'essai. Ces commandes ne créent aucune activité.
 */
class MaintenanceReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        val app = c.applicationContext
        // goAsync keeps the broadcast alive while the thread works; finish() must be called on
        // every path.
        val pending = goAsync()
        Thread {
            // TOUT dans un try : une erreur est journalisée au lieu de faire planter le récepteur.
            var resultat = "commande inconnue"
            var doitRedemarrer = false
            try {
                when (i.action) {
                    "fr.exemple.montv.YT_ETAT" -> {
                        // force le diagnostic du compte le temps de lire la rangée
                        YtAccount.forcer = true
                        // finally resets forcer even when rangee throws.
                        val n = try { Yt.rangee(app) } finally { YtAccount.forcer = false }
                        resultat = "youtube rangee=${n.items.size} abonnements=${n.abonnements} aReconnecter=${n.aReconnecter} ${YtAccount.diagnostic(app)}"
                    }
                    "fr.exemple.montv.SYNCHRONISER" -> {
                        val r = Sync.synchroniser(app, "maintenant")
                        resultat = "synchro ${if (r.ok) "ok" else "echec ${r.code ?: "?"}"} modifies=${r.modifies} enAttente=${r.enAttente}"
                    }
                    "fr.exemple.montv.ETAT" -> {
                        val e = Sync.etat(app)
                        resultat = "etat connecte=${e.connecte} actif=${Sync.actif(app)} dernierOk=${e.dernierOkMs} " +
                            "code=${e.codeErreur ?: "-"} aEnvoyer=${e.aEnvoyer} aConfirmer=${e.aConfirmer} " +
                            "essai=${e.modeEssai} profils=${Profils.liste(app).size} " +
                            "codes=${Sync.codesRecents()}"
                    }
                    // Rapport d'essai : vérifie la chaîne du rapport SANS provoquer un vrai plantage.
                    "fr.exemple.montv.RAPPORT_TEST" -> {
                        // The key changes once a minute: 1,200,000 ms gives "adb-20".
                        CrashReport.anomaly(app, "test-interne", "TEST-INTERNE : rapport d'essai demandé par adb, aucun plantage", site = "adb-${System.currentTimeMillis() / 60_000}")
                        resultat = "rapport d'essai demandé"
                    }
                    "fr.exemple.montv.SAUVEGARDER" -> {
                        val f = SauvegardeLocale.export(app)
                        resultat = if (f != null) "sauvegarde ok ${f.name}" else "sauvegarde échouée"
                    }
                    "fr.exemple.montv.RESTAURER" -> {
                        val nom = i.getStringExtra("fichier") ?: ""
                        val dir = if (DossiersSauvegarde.automatique(nom)) SauvegardeLocale.dirAuto(app)
                                  else SauvegardeLocale.dir(app)
                        var f = File(dir, nom)
                        // Repli sur le dossier manuel.
                        if (!f.isFile) f = File(SauvegardeLocale.dir(app), nom)
                        // The name must be one of these prefixes, then 8 digits, a dash, 6 digits
                        // and ".zip"; any other value, including one containing a slash, is
                        // refused.
                        if (nom.matches(Regex("^(lbctv-|avant-restauration-|avant-synchro-)\\d{8}-\\d{6}\\.zip$")) && f.isFile) {
                            val err = SauvegardeLocale.restore(app, f)
                            resultat = if (err == null) "restauration ok $nom" else "restauration échouée : $err"
                            // The process is restarted only after a successful restore.
                            doitRedemarrer = err == null
                        } else resultat = "restauration : fichier introuvable"
                    }
                    else -> resultat = "commande inconnue"
                }
            } catch (e: Throwable) {
                // Throwable is caught, so any failure ends as "erreur <class>" and is still logged
                // and written.
                resultat = "erreur ${e.javaClass.simpleName}"
            }
            Log.i("MonTV", "maintenance : $resultat")
            // writeText overwrites the file, so it holds only the last result; a write failure is
            // ignored.
            try { File(SauvegardeLocale.dir(app), "maintenance.txt").writeText("${System.currentTimeMillis()} $resultat\n") } catch (_: Throwable) {}
            // finish() runs before the kill, so the broadcast is completed first.
            try { pending.finish() } catch (_: Throwable) {}
            // Après une restauration réussie, le processus est tué une fois le broadcast terminé.
            if (doitRedemarrer) {
                try { Thread.sleep(400) } catch (_: InterruptedException) {}
                android.os.Process.killProcess(android.os.Process.myPid())
            }
        }.start()
    }
}
