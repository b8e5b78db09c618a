package fr.alvonor.montv

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowSystemProperties
import org.robolectric.shadows.ShadowToast

/** Bouton accueil, démarrage, mises à jour, rapports de plantage, assistant système et garde de l'enceinte sur un téléviseur ; le système ISO est l'hôte HoteIso. */
@Config(qualifiers = "fr-television", shadows = [HoteIso.Paquets::class, HoteIso.Installeur::class, HoteIso.Session::class, HoteIso.Langue::class])
@RunWith(RobolectricTestRunner::class)
class SystemeTest {
    private val app get() = RuntimeEnvironment.getApplication()

    // Ces objets gardent leur première réponse pour le processus : chaque test repart de zéro.
    private fun oublier() {
        for ((o, champ) in listOf(Device to "tvCache", IsoMode to "memo"))
            o.javaClass.getDeclaredField(champ).apply { isAccessible = true }.set(o, null)
        for (champ in listOf("bootDemandeAt", "dernierLancementAt"))
            DemarrageAuto.javaClass.getDeclaredField(champ).apply { isAccessible = true }.set(DemarrageAuto, 0L)
        for ((o, champ) in listOf(PremierAiguillage to "reseauSuivi", MajIsoMoteur to "ecranSuivi"))
            o.javaClass.getDeclaredField(champ).apply { isAccessible = true }.setBoolean(o, false)
    }
    @Before fun avant() {
        oublier(); StandIns.demarrer()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
    }
    @After fun apres() { ShadowSystemProperties.reset(); oublier() }

    private fun iso() {
        HoteIso.poser("1.4", app)
        assertTrue(IsoMode.actif(app))
    }

    private fun journal() = File(app.filesDir, "majiso.log").takeIf { it.isFile }?.readText().orEmpty()

    /** Le système ISO, son assistant fait, MajIsoMoteur démarré comme par MonTVApp : la version publiée est prête, la passe finie. */
    private fun prete() {
        iso(); IsoAssistant.terminerSysteme(PremierInstallation.stockage(app))
        MajIsoMoteur.demarrer(app)
        Hote.jusqua { "prête, installation reportée (REPORTER_ACTIVITE)" in journal() && passeFinie() }
    }

    /** Plus de passe de MajIsoMoteur en cours (une seule à la fois dans le processus). */
    private fun passeFinie() = Thread.getAllStackTraces().keys.none { it.name == "majiso" && it.isAlive }

    /** Origines des ouvertures de l'appli demandées depuis le dernier appel. */
    private fun ouvertures() = generateSequence { shadowOf(app).nextStartedActivity }.toList().mapNotNull { it.getStringExtra("origine") }

    /** Une fenêtre du lanceur Google ramène MonTV, sauf en mode « google » ; sur une box d'opérateur, le service
     *  retient HOME et ramène MonTV, sauf en mode « google ». */
    @Test fun gardienDuBoutonAccueil() {
        Hote.appliTv(ComponentName("net.oqee.launcher", "net.oqee.launcher.Principale"), "Oqee")
        val s = Robolectric.buildService(HomeWatcherService::class.java).create().get()
        HomeWatcherService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(s)
        assertTrue(HomeWatcherService.connecte)
        fun fenetre(pkg: String) = s.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
            .apply { packageName = pkg; className = "$pkg.MainActivity" })
        HomeWatcherService.ownNavAt = 0L
        fenetre("com.google.android.tvlauncher")
        assertEquals(MainActivity::class.java.name, shadowOf(s).nextStartedActivity?.component?.className)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        fenetre("com.exemple.jeu")
        fun home(action: Int) = HomeWatcherService::class.java.getDeclaredMethod("onKeyEvent", KeyEvent::class.java).apply { isAccessible = true }
            .invoke(s, SystemClock.uptimeMillis().let { KeyEvent(it, it, action, KeyEvent.KEYCODE_HOME, 0) }) == true
        assertTrue(home(KeyEvent.ACTION_DOWN) && home(KeyEvent.ACTION_UP))
        assertEquals(MainActivity::class.java.name, shadowOf(s).nextStartedActivity?.component?.className)
        HomeMode.setMode(app, "google")
        fenetre("com.google.android.tvlauncher")
        assertFalse(home(KeyEvent.ACTION_DOWN) || home(KeyEvent.ACTION_UP))
        assertNull(shadowOf(s).nextStartedActivity)
        // Son fichier demande les touches : sans cela, Android ne lui passerait jamais HOME (onKeyEvent).
        val info = AccessibilityServiceInfo(app.packageManager.resolveService(Intent(app, HomeWatcherService::class.java), PackageManager.GET_META_DATA), app)
        assertTrue(info.flags and AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS != 0 &&
            info.capabilities and AccessibilityServiceInfo.CAPABILITY_CAN_REQUEST_FILTER_KEY_EVENTS != 0)
    }

    /** Démarrage du boîtier, démarrage simulé, puis MàJ de l'appli qui venait de nous. */
    @Test fun demarrageEtMiseAJour() {
        val r = HomeKeeperReceiver()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        r.onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(listOf("boot"), ouvertures())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        r.onReceive(app, Intent().putExtra("simuler", "demarrage"))
        assertEquals(listOf("boot"), ouvertures())
        // Une autre diffusion est ignorée.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        r.onReceive(app, Intent(Intent.ACTION_SCREEN_ON))
        assertEquals(emptyList<String>(), ouvertures())
        MajIsoEtat(app).marquerInstallation(Updater.installedCode(app), false, System.currentTimeMillis())
        r.onReceive(app, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        assertTrue(journal().contains("Version ${Updater.installedCode(app)} installée"))
        assertTrue(app.getSystemService(android.app.job.JobScheduler::class.java)!!.allPendingJobs.any { it.id == 4343 })
        assertEquals(0L, MajIsoEtat(app).msgCode())
    }

    /** Option active, une enceinte Bluetooth arrive en sortie → flux silencieux ; elle part → arrêté. */
    @Test fun gardeEnceinte() {
        val am = shadowOf(app.getSystemService(AudioManager::class.java))
        val media = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()
        val bt = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build()
        fun garde() = Thread.getAllStackTraces().keys.any { it.name == "garde-enceinte" && it.isAlive }
        KeepAlive.setEnabled(app, true)
        assertFalse(garde())  // sortie intégrée : rien à garder
        am.setAudioDevicesForAttributes(media, com.google.common.collect.ImmutableList.of(bt)); am.addOutputDevice(bt, true)
        assertTrue(Hote.attendre { garde() })
        am.setAudioDevicesForAttributes(media, com.google.common.collect.ImmutableList.of()); am.removeOutputDevice(bt, true)
        assertTrue(Hote.attendre { !garde() })
    }

    /** Le job 4343 trouve la version publiée et la prépare ; « Installer » l'installe ; des démarrages manqués la retirent. */
    @Test fun miseAJourSysteme() {
        iso()
        val usine = Updater.installedCode(app)
        Robolectric.buildService(MajIsoJob::class.java).create().get().onStartJob(Hote.parametresJob(4343))
        Hote.jusqua { "prête" in journal() }
        val publiee = Updater.pending(app)!!
        MajIsoMoteur.declencher(app, MajIsoRegles.Cause.MANUEL, true) // « Installer » de la boîte proposée
        Hote.jusqua { "Version ${publiee.code} installée" in journal() }
        assertTrue(journal(), "état 0 INSTALL_SUCCEEDED -> SUCCES" in journal())
        assertEquals(publiee.code, Updater.installedCode(app))
        assertTrue(MajIsoRetour.enSurveillance(app))
        // Quatre démarrages sans accueil validé : Android retire la mise à jour.
        repeat(4) { MajIsoRetour.auDemarrage(app) }
        Hote.jusqua { "Retour arrière : réponse d'Android, état 0" in journal() }
        assertEquals(usine, Updater.installedCode(app))
    }

    /** La version prête s'installe quand la personne éteint l'écran (bouton d'alimentation). */
    @Test fun installationEcranEteint() {
        prete()
        shadowOf(app.getSystemService(PowerManager::class.java)).turnScreenOn(false)
        Hote.jusqua { "Version 201 installée" in journal() }
    }

    /** L'accueil montré 2 min sans touche installe la version prête ; une touche remet le compte à zéro. */
    @Test fun installationAccueilInactif() {
        prete()
        MajIsoMoteur.accueil(app, true) // MainActivity.onResume
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100))
        MajIsoMoteur.accueil(app, true) // une touche (onUserInteraction)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100))
        assertFalse(journal(), "Installation" in journal())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        Hote.jusqua { "Version 201 installée" in journal() }
    }

    /** Le Wi-Fi de la boîte débranché puis rebranché, les mises à jour sont vérifiées à son retour. */
    @Test fun verificationAuRetourDuReseau() {
        iso()
        PremierAiguillage.enLigne(app) // le suivi du réseau, posé par l'aiguillage
        HoteIso.reseau(false, app)
        assertFalse(PremierAiguillage.enLigne(app))
        HoteIso.reseau(true, app)
        Hote.jusqua { "Vérification (RESEAU)" in journal() && passeFinie() }
    }

    /** L'anglais choisi dans l'assistant système, l'étape suivante se lit en anglais. */
    @Test fun langueDuSysteme() {
        iso()
        assertTrue(IsoMode.appliquerLangue(app, "en"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Continue", PremierAiguillage.textesCourants(app).texte("iso_continuer", emptyArray()))
    }

    /** Une installation refusée est dite et signalée ; une confirmation demandée s'ouvre. */
    @Test fun resultatAutoMiseAJour() {
        InstallResultReceiver().onReceive(app, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_STORAGE))
        assertEquals("Mise à jour non installée : espace de stockage insuffisant", ShadowToast.getTextOfLatestToast())
        val boite = Intent("android.content.pm.action.CONFIRM_INSTALL")
        InstallResultReceiver().onReceive(app, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, boite))
        assertEquals(boite.action, shadowOf(app).nextStartedActivity?.action)
    }

    /** Un plantage Java est gardé, envoyé au serveur des rapports, et noté pour le démarrage suivant. */
    @Test fun rapportDePlantage() {
        val recus = File("stubs/servers/etat/plantages")
        fun nb() = recus.list()?.count { it.endsWith("-java.json") } ?: 0
        val avant = nb()
        CrashReport.onJavaCrash(app, Thread.currentThread(), IllegalStateException("essai"))
        Hote.jusqua { nb() > avant }
        assertEquals(0, CrashReport.enAttente(app))
        assertTrue(CrashReport.onStart(app))
    }

    /** L'assistant système s'ouvre sur le système ISO, avance selon réseau et heure, puis plus. */
    @Test fun assistantSystemeIso() {
        iso()
        assertTrue(IsoMode.systemeAFaire(app))
        val a = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        assertTrue(IsoMode.porte(a))
        assertEquals(PremierLancementActivity::class.java.name, shadowOf(a).nextStartedActivity?.component?.className)
        val s = PremierInstallation.stockage(app)
        val ok = IsoAssistant.VerdictHeure.OK
        assertEquals(IsoAssistant.EtapeSysteme.RESEAU, IsoAssistant.avancerIso(s, false, ok))
        assertEquals(IsoAssistant.EtapeSysteme.RESEAU, IsoAssistant.avancerIso(s, false, ok))
        assertEquals(IsoAssistant.EtapeSysteme.HEURE, IsoAssistant.avancerIso(s, true, ok))
        assertEquals(IsoAssistant.EtapeSysteme.HEURE, IsoAssistant.avancerIso(s, true, IsoAssistant.verdictHeure(2 * 86_400_000L)))
        assertEquals(IsoAssistant.EtapeSysteme.FAIT, IsoAssistant.avancerIso(s, true, IsoAssistant.verdictHeure(60_000L)))
        assertFalse(IsoMode.systemeAFaire(app))
    }
}
