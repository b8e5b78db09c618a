package fr.alvonor.montv

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.util.Log
import android.widget.Toast
import com.bumptech.glide.Glide
import com.bumptech.glide.MemoryCategory
import java.io.File

class MonTVApp : Application() {

    override fun attachBaseContext(base: Context) {
        // Tout premier traitement du processus : une erreur ici ne doit pas
        // empêcher le démarrage.
        try {
            // This runs before super.attachBaseContext, so base is the raw context. Any Throwable
            // is swallowed so that process start always continues.
            MajIsoRetour.auDemarrage(base)
        } catch (_: Throwable) {
        }
        // Applique la langue choisie avant tout écran.
        super.attachBaseContext(LangueApp.envelopper(base))
    }

    override fun onCreate() {
        super.onCreate()
        // Processus de relance : on n'initialise aucune brique.
        if (RelanceActivity.estProcessusRelance()) return
        CrashLog.install(this)
        // Reprise d'une sauvegarde posée dans le dossier externe de l'appli.
        restaurerDossier()
        PremierInstallation.noter(this)
        try { Profils.apresRestaurationAndroid(this) }
        catch (e: Throwable) { Log.w("MonTV", "restauration Android : ${e.javaClass.simpleName}") }
        try { Profils.assurer(this) }
        catch (e: Throwable) { Log.w("MonTV", "profils : ${e.javaClass.simpleName}") }
        MigrationListes.assurer(this)
        PremierAiguillage.installer(this)

        // Si un plantage précédent est signalé, un court message s'affiche
        // après le démarrage.
        var crashEnAttente = false
        try {
            // If onStart throws, crashEnAttente stays false, no message is shown, and
            // DemarrageAuto.finParPlantage is set to false.
            crashEnAttente = CrashReport.onStart(this)
            if (crashEnAttente) {
                Handler(mainLooper).postDelayed({
                    Toast.makeText(this, s(R.string.app_msg_plantage), Toast.LENGTH_LONG).show()
                }, 2500L)
            }
        } catch (_: Exception) { /* ne doit jamais bloquer le démarrage */ }
        DemarrageAuto.finParPlantage = crashEnAttente
        try { Vigie.install(this) } catch (_: Exception) {}
        try {
            if (Parcours.actif(this)) PremierInstallation.etape(this).demarrageProcessus(crashEnAttente)
        } catch (e: Throwable) {
            Log.w("MonTV", "disjoncteur : ${e.javaClass.simpleName}")
        }
        // Reprise des envois de synchronisation restés en attente.
        try { Sync.reprendreEnvois(this) } catch (_: Throwable) {}

        HomeKeeper.ensure(this)

        // Active ou désactive le relais du bouton Home selon la règle.
        try {
            val alias = ComponentName(this, HomeProxyActivity::class.java)
            val voulu = if (RegleHomeProxy.actif(Device.isTv(this), IsoMode.actif(this)))
                PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
            else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
            // The setting is written only when it differs, so a normal start does not change
            // component state. DONT_KILL_APP keeps this process alive during the switch.
            if (packageManager.getComponentEnabledSetting(alias) != voulu) {
                packageManager.setComponentEnabledSetting(alias, voulu,
                    PackageManager.DONT_KILL_APP)
            }
        } catch (_: Throwable) {}

        try { PriseEnMain.installer(this) } catch (_: Throwable) { /* ne bloque jamais le démarrage */ }

        // Ouverture du lien « page locale » : refusée si le profil est protégé.
        PageLocaleLien.ouvrir = { a ->
            if (Verrou.requis(a)) {
                Actions.toast(a, a.s(R.string.app_msg_profil_protege))
            } else a.startActivity(Intent(a, QrActivity::class.java))
        }

        // This is assigned before Tor.init further down.
        Tor.appCtx = this
        try { AudioOut.init(this) } catch (_: Exception) {}
        // Purge unique des anciens fichiers de cache d'infos (info_*, si_*).
        try {
            val prefs = getSharedPreferences("montv", MODE_PRIVATE)
            // The flag makes the purge a one-time step. It is also set when listFiles returns null
            // or some deletes fail, so those files are never retried.
            if (!prefs.getBoolean("infoPurge1", false)) {
                cacheDir.listFiles()?.filter { it.name.startsWith("info_") || it.name.startsWith("si_") }
                    ?.forEach { it.delete() }
                prefs.edit().putBoolean("infoPurge1", true).apply()
            }
        } catch (_: Exception) {}
        Tor.init(this)
        surveillerArrierePlan()
        try { MajIsoMoteur.demarrer(this) } catch (_: Throwable) {}
        Glide.get(this).setMemoryCategory(MemoryCategory.LOW)
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Nothing is trimmed in the relaunch process, matching the early return in onCreate.
        if (RelanceActivity.estProcessusRelance()) return
        try {
            Mem.surTrim(this, level)
        } catch (_: Throwable) {}
    }

    private companion object {
        /** Écrans qui exigent le déverrouillage quand le verrou est requis. */
        val ECRANS_A_PORTE = setOf(
            "BrowseActivity", "DetailActivity", "SeriesActivity",
            "PlayerActivity", "AppsActivity", "ContentActivity",
            "MyTastesActivity", "SetupActivity",
        )

        /** Durée en arrière-plan au-delà de laquelle on reverrouille. */
        const val DELAI_REVERROUILLAGE_MS = 300_000L
    }

    /** Reverrouille à l'extinction de l'écran ou après un long passage en
     *  arrière-plan, et tient la porte des écrans protégés. */
    private fun surveillerArrierePlan() {
        try {
            val recepteur = object : BroadcastReceiver() {
                override fun onReceive(ctx: Context?, i: Intent?) {
                    Verrou.reverrouiller(this@MonTVApp)
                }
            }
            val filtre = IntentFilter(Intent.ACTION_SCREEN_OFF)
            if (Build.VERSION.SDK_INT >= 33) {
                this.registerReceiver(recepteur, filtre, Context.RECEIVER_NOT_EXPORTED)
            } else {
                @Suppress("DEPRECATION")
                this.registerReceiver(recepteur, filtre)
            }
        } catch (_: Throwable) { /* garde-fou optionnel */ }
        try {
            DemarrageAuto.enregistrerReveil(this, DemarrageAuto.nouveauRecepteurReveil())
        } catch (_: Throwable) { /* planning optionnel */ }

        registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            private var visibles = 0
            private var vuePour = 0L   // temps « elapsedRealtime » (monotone, insensible à l'horloge système)
            override fun onActivityCreated(a: Activity, b: Bundle?) {}
            override fun onActivityStarted(a: Activity) {
                // vuePour is 0 until the app has once gone to the background, so the first start
                // never relocks. The limit is 300000 ms, which is 5 minutes.
                if (visibles == 0 && vuePour > 0L &&
                    SystemClock.elapsedRealtime() - vuePour > DELAI_REVERROUILLAGE_MS) {
                    Verrou.reverrouiller(this@MonTVApp)
                }
                // When one screen opens another, the new one starts before the old one stops, so
                // the count does not reach 0 between them.
                visibles++
                DemarrageAuto.ecransVisibles = visibles
                PremierAiguillage.activiteDemarree()
                // Premier écran visible : la veille de synchronisation démarre.
                if (visibles == 1) {
                    // This runs only on the 0 to 1 transition, not on every start.
                    try { Sync.veilleDemarrer(this@MonTVApp) } catch (_: Throwable) {}
                }
            }
            override fun onActivityResumed(a: Activity) {
                // The check is on each resume, not only on start. It matches the simple class
                // name, so only classes with exactly these names are gated.
                if (a.javaClass.simpleName in ECRANS_A_PORTE &&
                    Verrou.requis(this@MonTVApp)) {
                    try { a.startActivity(Intent(a, VerrouActivity::class.java)
                        .putExtra("porte", true)) }
                    catch (_: Throwable) {}
                }
            }
            override fun onActivityPaused(a: Activity) {}
            override fun onActivityStopped(a: Activity) {
                // The count is never allowed to go below zero.
                visibles = (visibles - 1).coerceAtLeast(0)
                DemarrageAuto.ecransVisibles = visibles
                PremierAiguillage.activiteArretee()
                // Plus aucun écran (hors rotation) : l'appli passe en arrière-plan.
                if (visibles == 0 && !a.isChangingConfigurations) {
                    vuePour = SystemClock.elapsedRealtime()
                    try { Sync.positionsEnvoyer(this@MonTVApp) } catch (_: Throwable) {}
                    try { Sync.veilleArreter() } catch (_: Throwable) {}
                }
            }
            override fun onActivityDestroyed(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
        })
    }

    /**
     * Si un dossier `restore/` existe dans le dossier externe de l'appli, on
     * recopie ses préférences (sauf la langue) et ses fichiers dans l'appli,
     * puis on le renomme en `restore-fait`. En cas d'erreur, le dossier est
     * conservé tel quel.
     */
    private fun restaurerDossier() {
        try {
            val depot = File(getExternalFilesDir(null), "restore")
            if (!depot.isDirectory) return
            // This is the app data directory that holds shared_prefs.
            val dossierApp = filesDir.parentFile ?: return
            val prefsDepot = File(depot, "shared_prefs")
            val prefsPosees = File(prefsDepot, "montv.xml").isFile
            // This is read from the deposited file before copying. It is true only if montv.xml
            // exists and names a profilsJson entry.
            val registrePose = prefsPosees &&
                "name=\"profilsJson\"" in File(prefsDepot, "montv.xml").readText()
            prefsDepot.listFiles()?.forEach { f ->
                if (f.name == "montv-langue.xml") return@forEach
                val dest = File(dossierApp, "shared_prefs")
                dest.mkdirs()
                f.copyTo(File(dest, f.name), overwrite = true)
            }
            val filesDepot = File(depot, "files")
            if (filesDepot.isDirectory) {
                // This merges into filesDir. Files absent from the backup are kept, and files with
                // the same name are replaced.
                filesDepot.copyRecursively(filesDir, overwrite = true)
            }
            Profils.apresRestaurationDossier(this, prefsPosees, registrePose)
            // The rename result is ignored. If the rename fails, or an exception occurs earlier,
            // copies already made stay and the restore runs again at the next start.
            File(depot.parentFile, "restore-fait").deleteRecursively()
            depot.renameTo(File(depot.parentFile, "restore-fait"))
        } catch (e: Exception) {
            Log.w("MonTV", "restauration impossible : ${e.message}")
        }
    }
}
