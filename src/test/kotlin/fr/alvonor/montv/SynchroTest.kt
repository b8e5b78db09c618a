package fr.alvonor.montv

import android.app.job.JobScheduler
import android.content.Intent
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Liaison et première synchro par SyncActivity, phrase secrète, SyncJob et MaintenanceReceiver. */
@RunWith(RobolectricTestRunner::class)
class SynchroTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun avant() {
        StandIns.demarrer()
        Hote.oublierSync()
        System.setProperty(Sync.PROP_ID_CLIENT, "client-essai"); System.setProperty(Sync.PROP_SECRET_CLIENT, "secret-essai")
        // Appareil déjà installé (hors premier parcours) ; la décision gardée par le processus est oubliée.
        memoInstallation(null)
        app.getSharedPreferences("montv-appareil", 0).edit().putString(Parcours.K_INSTALLATION, "0").commit()
    }
    @After fun apres() { System.clearProperty(Sync.PROP_ID_CLIENT); System.clearProperty(Sync.PROP_SECRET_CLIENT) }

    @Test fun liaisonPremiereSynchroEtSyncJob() {
        val a = Robolectric.buildActivity(SyncActivity::class.java).setup().get()
        Hote.clic(a, a.getString(R.string.sync_btn_connecter))
        val code = SyncActivity::class.java.getDeclaredField("code").apply { isAccessible = true }
        Hote.jusqua { code.get(a) != null }
        // La personne autorise sur la page Google avec un compte neuf (Drive vide).
        (code.get(a) as CodeAppareil).let { StandIns.pageGoogle(it.codeUtilisateur, "essai${System.nanoTime()}@example.org", adresse = it.adresse) }
        // Drive vide : aucun profil à reprendre, on continue ; la première synchro part.
        Hote.jusqua { Hote.textes(a).contains(a.getString(R.string.commun_continuer)) }
        assertTrue(Sync.connecte(app))
        // La veille (4243) n'est planifiée qu'une fois la synchro active.
        val jobs = app.getSystemService(JobScheduler::class.java)!!
        assertTrue(jobs.allPendingJobs.none { it.id == 4243 })
        Hote.clic(a, a.getString(R.string.commun_continuer))
        Hote.jusqua { Sync.etat(app).dernierOkMs > 0 }
        assertTrue(Sync.actif(app) && jobs.allPendingJobs.any { it.id == 4243 })
        // La veille d'arrière-plan relance une synchro complète au premier passage.
        val avant = Sync.etat(app).dernierOkMs
        Thread.sleep(5)
        assertTrue(Robolectric.buildService(SyncJob::class.java).create().get()
            .onStartJob(Hote.parametresJob(4243)))
        Hote.jusqua { Sync.etat(app).dernierOkMs > avant }
        // Phrase secrète : posée, une fausse refusée, la bonne acceptée, puis retirée.
        val phrase = "le phare du bout du monde"
        assertNull(Sync.chiffrerPhrase(app, phrase))
        assertEquals("phrase-fausse", Sync.verifierPhrase(app, "le phare du bout du quai"))
        assertNull(Sync.verifierPhrase(app, phrase))
        assertNull(Sync.retirerPhrase(app))
        assertEquals("phrase-absente", Sync.verifierPhrase(app, phrase))
    }

    /** Les commandes envoyées par `am broadcast`, résultat dans maintenance.txt. */
    @Test fun maintenance() {
        val f = File(SauvegardeLocale.dir(app), "maintenance.txt")
        fun commande(action: String, fichier: String? = null): String {
            f.delete()
            app.sendBroadcast(Intent("fr.exemple.montv.$action").setPackage(app.packageName).apply { fichier?.let { putExtra("fichier", it) } })
            Hote.jusqua { f.isFile }
            return f.readText().substringAfter(' ').trim()
        }
        assertTrue(commande("ETAT").startsWith("etat connecte="))
        assertTrue(commande("SYNCHRONISER").startsWith("synchro "))
        val sauvegarde = commande("SAUVEGARDER")
        assertTrue(sauvegarde, sauvegarde.startsWith("sauvegarde ok lbctv-"))
        val nom = sauvegarde.substringAfterLast(' ')
        assertEquals("restauration : fichier introuvable", commande("RESTAURER", "../$nom"))
        assertEquals("restauration ok $nom", commande("RESTAURER", nom))
        assertEquals("rapport d'essai demandé", commande("RAPPORT_TEST"))
        assertTrue(commande("YT_ETAT").startsWith("youtube rangee="))
    }
}
