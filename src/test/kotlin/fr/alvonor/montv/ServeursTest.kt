package fr.alvonor.montv

import android.app.job.JobScheduler
import android.content.Intent
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Numéro d'assistance (et le démarrage de l'accueil), heure, guide XMLTV et « Tester ma connexion », contre les stand-ins de stubs/servers. */
@RunWith(RobolectricTestRunner::class)
class ServeursTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val xtream = Cfg("xtream", "http://iptv.example", "demo", "demo2026", "")

    @Before fun serveurs() = StandIns.demarrer()

    /** Epg.ensure charge le guide XMLTV et le relie aux chaînes de la liste. */
    @Test fun guideXmltv() {
        Store.saveCfg(app, xtream)
        var ok: Boolean? = null
        Catalog.load(app, null, force = true) { ok = it }
        Hote.jusqua { ok != null }
        var maj = false
        Epg.ensure(app) { maj = true }
        Hote.jusqua(120_000) { maj }
        val tf1 = Catalog.live.first { it.id == "101" }
        val p = Epg.nowOn(Epg.cle(tf1))
        assertNotNull(p)
        assertTrue(p!!.start <= System.currentTimeMillis() && System.currentTimeMillis() < p.stop)
    }

    /** Les sept mesures, extras lecture et incident ; un mot de passe refusé est nommé. */
    @Test fun testerMaConnexion() {
        fun cause(cfg: Cfg): String {
            Store.saveCfg(app, cfg)
            val a = Robolectric.buildActivity(TesterConnexionActivity::class.java, Intent()
                .putExtra(TesterConnexionActivity.EXTRA_LECTURE, true)
                .putExtra(TesterConnexionActivity.EXTRA_INCIDENT, "coupure")).setup().get()
            val prefixe = a.getString(R.string.diag_cause, "")
            Hote.jusqua(60_000) { Hote.textes(a).any { it.startsWith(prefixe) } }
            return Hote.textes(a).first { it.startsWith(prefixe) }
        }
        assertEquals(app.getString(R.string.diag_cause, app.getString(R.string.diag_c_ok)), cause(xtream))
        assertEquals(app.getString(R.string.diag_cause, app.getString(R.string.diag_c_refus)), cause(xtream.copy(pass = "faux")))
    }

    /**
     * L'accueil qui démarre demande le numéro d'assistance (gardé et affiché),
     * programme la mise à jour du catalogue (job 4242) et envoie le diagnostic signé du jour.
     */
    @Test fun demarrageDeLAccueil() {
        Store.saveCfg(app, xtream)
        Store.validerParcours(app, ParcoursMarqueurs.Quoi.CONTENU_LOCAL)
        Store.validerParcours(app, ParcoursMarqueurs.Quoi.GOUTS)
        StatsUsage.setDiagDetaille(app, true)
        fun diagnostics() = File("stubs/servers/etat/diagnostics").listFiles()?.size ?: 0
        val avant = diagnostics()
        System.setProperty("montv.cleDiagnostic", StandIns.CLE_DIAGNOSTIC)
        try {
            Hote.ouvrir(MainActivity::class.java)
            Hote.jusqua { NumeroAssistance.numero(app) != null && diagnostics() > avant }
        } finally { System.clearProperty("montv.cleDiagnostic") }
        assertNotNull(app.getSystemService(JobScheduler::class.java)!!.getPendingJob(4242))
        val n = NumeroAssistance.numero(app)
        assertNotNull(n)
        assertEquals(NumeroAssistance.formate(n!!), NumeroAssistance.affiche(app))
        assertNotEquals(app.getString(R.string.numero_attente), NumeroAssistance.affiche(app))
    }

    /** Contrôle de l'heure du premier lancement par l'en-tête Date du serveur. */
    @Test fun horloge() {
        PremierAiguillage.verifierHeure()
        Hote.jusqua { PremierAiguillage.ecartHeure() != null }
        assertEquals(IsoAssistant.VerdictHeure.OK, PremierAiguillage.verdictHeure())
    }
}
