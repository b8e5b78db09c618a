package fr.alvonor.montv

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Suite de SystemeTest.rapportDePlantage : coupures de lecture, diagnostic serveur. */
@RunWith(RobolectricTestRunner::class)
class SystemeRapportsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private fun recus(dossier: String, fin: String) = File("stubs/servers/etat/$dossier").listFiles()
        ?.filter { it.name.endsWith(fin) }.orEmpty()

    @Before fun avant() { StandIns.demarrer() }

    /** Une coupure arrêtée par un autre appareil remonte à la fermeture de l'agrégat. */
    @Test fun coupureDeLecture() {
        val avant = recus("plantages", "-coupure.json").size
        val d = Lutte.Decision(Lutte.Verdict.ARRET, Lutte.Raison.AUTRE_APPAREIL, "lecteur", 1, 1, 0, 1, 40)
        Remontee.depuisLutte(app, "direct:1", d, "direct", "reseau", 120_000, System.currentTimeMillis() - 60_000, false, "materiel")
        Remontee.fermer(app)
        Hote.jusqua { recus("plantages", "-coupure.json").size > avant }
        assertTrue(recus("plantages", "-coupure.json").drop(avant).any { "expulsion" in it.readText() })
    }

    /** Avec l'accord, le diagnostic signé est accepté une fois par jour ; sans clé, rien n'est gardé. */
    @Test fun diagnosticServeur() {
        Store.saveCfg(app, Cfg("xtream", "http://iptv.example", "demo", "demo2026", ""))
        val avant = recus("diagnostics", ".json").size
        DiagServeur.envoyerSiAccorde(app)  // sans accord : rien
        StatsUsage.setDiagDetaille(app, true)
        System.clearProperty("montv.cleDiagnostic")
        DiagServeur.envoyerSiAccorde(app)  // sans clé : refusé par le serveur
        assertEquals(avant, recus("diagnostics", ".json").size)
        System.setProperty("montv.cleDiagnostic", StandIns.CLE_DIAGNOSTIC)
        try { DiagServeur.envoyerSiAccorde(app) } finally { System.clearProperty("montv.cleDiagnostic") }
        assertEquals(avant + 1, recus("diagnostics", ".json").size)
    }
}
