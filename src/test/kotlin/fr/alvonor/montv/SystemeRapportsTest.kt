package fr.alvonor.montv

import android.app.Activity
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock

/** Job 12, suite de SystemeTest.rapportDePlantage : écran figé, coupures de lecture, diagnostic serveur. */
@RunWith(RobolectricTestRunner::class)
class SystemeRapportsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private fun recus(dossier: String, fin: String) = File("stubs/servers/etat/$dossier").listFiles()
        ?.filter { it.name.endsWith(fin) }.orEmpty()

    @Before fun avant() { StandIns.demarrer() }

    /** Le fil principal bloqué plus de 3 s sous une activité visible est signalé au serveur des rapports. */
    @Test fun ecranFige() {
        // La vigie d'un test précédent suit une autre Application : on la repose sur celle-ci.
        Vigie.javaClass.getDeclaredField("demarre").apply { isAccessible = true }.set(Vigie, false)
        Vigie.install(app)
        val avant = recus("plantages", "-anomalie.json").size
        Robolectric.buildActivity(Activity::class.java).setup()
        // Le fil principal (celui du test) ne traite pas la sonde pendant que l'horloge avance.
        repeat(40) { Thread.sleep(200); ShadowSystemClock.advanceBy(Duration.ofMillis(250)) }
        Attente.jusqua { recus("plantages", "-anomalie.json").drop(avant).any { "ecran-fige" in it.readText() } }
    }

    /** Une coupure arrêtée par un autre appareil remonte à la fermeture de l'agrégat. */
    @Test fun coupureDeLecture() {
        val avant = recus("plantages", "-coupure.json").size
        val d = Lutte.Decision(Lutte.Verdict.ARRET, Lutte.Raison.AUTRE_APPAREIL, "lecteur", 1, 1, 0, 1, 40)
        Remontee.depuisLutte(app, "direct:1", d, "direct", "reseau", 120_000, System.currentTimeMillis() - 60_000, false, "materiel")
        Remontee.fermer(app)
        Attente.jusqua { recus("plantages", "-coupure.json").size > avant }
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
