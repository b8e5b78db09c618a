package fr.alvonor.montv

import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Jobs 13, 20, 33 et 47 contre les stand-ins de stubs/servers/ (la JVM les joint par stubs/hosts et
 * stubs/certs/stubs.p12) : numéro d'assistance, heure du premier lancement, guide TV, test de connexion.
 */
@RunWith(RobolectricTestRunner::class)
class ServeursJobsTest {
    private val c get() = RuntimeEnvironment.getApplication()

    @Before fun serveurs() = StandIns.demarrer()

    private fun attendre(ms: Long = 30_000, fait: () -> Boolean) {
        val limite = System.currentTimeMillis() + ms
        while (!fait()) {
            check(System.currentTimeMillis() < limite) { "délai dépassé" }
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50)
        }
    }

    @Test fun numeroAssistanceAttribuePuisGarde() {
        var fait = false
        NumeroAssistance.assurer(c) { fait = true }; attendre { fait }
        val n = NumeroAssistance.numero(c)!!
        assertTrue(n, NumeroAssistance.valide(n))
        // Vérification de la semaine suivante : la même installation garde son numéro.
        c.getSharedPreferences("montv-numero", 0).edit().putLong("verifie", 0).commit()
        fait = false
        NumeroAssistance.assurer(c) { fait = true }; attendre { fait }
        assertEquals(n, NumeroAssistance.numero(c))
    }

    @Test fun heureDuPremierLancement() {
        PremierAiguillage.verifierHeure()
        attendre { PremierAiguillage.ecartHeure() != null }
        assertEquals(IsoAssistant.VerdictHeure.OK, PremierAiguillage.verdictHeure())
    }

    @Test fun guideTvCharge() {
        Store.saveCfg(c, Cfg("xtream", "http://iptv.example", "demo", "demo2026", ""))
        var charge = false
        Catalog.load(c, null) { charge = true }; attendre { charge && Catalog.live.isNotEmpty() }
        Epg.ensure(c) {}; attendre(60_000) { Epg.updated > 0 }
        val tf1 = Catalog.live.first { it.ext == "TF1.fr" }
        assertNotNull(Epg.nowOn(Epg.cle(tf1)))
        // Les corrections de noms du serveur sont gardées pour le rapprochement suivant.
        assertTrue(java.io.File(c.filesDir, "epg-corrections.json").readText().contains("LEquipe21.fr"))
    }

    private fun tester(pass: String): String {
        Store.saveCfg(c, Cfg("xtream", "http://iptv.example", "demo", pass, ""))
        ShadowLog.clear()
        Robolectric.buildActivity(TesterConnexionActivity::class.java, Intent(c, TesterConnexionActivity::class.java)
            .putExtra("lecture", true).putExtra("incident", "coupure")).setup()
        var r: String? = null
        attendre { r = ShadowLog.getLogsForTag("MonTVDiag").firstOrNull { it.msg.startsWith("Tester ma connexion") }?.msg; r != null }
        return r!!
    }

    @Test fun testerMaConnexion() {
        val ok = tester("demo2026")
        assertTrue(ok, ok.contains("site=1 ") && ok.contains("tcp_liste=1 ") && ok.contains("api=200 ")
            && ok.contains("compte_actif=1 ") && ok.contains("connexions=0/2") && ok.contains("incident=coupure"))
        assertTrue(tester("faux").contains("cause=iptv_refus"))
    }
}
