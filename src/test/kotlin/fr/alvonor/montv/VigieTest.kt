package fr.alvonor.montv

import android.app.Activity
import java.io.File
import java.time.Duration
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

/**
 * Écran figé. Seul test de sa classe (donc de son processus), pour que la vigie que
 * MonTVApp installe suive l'application de ce test.
 */
@RunWith(RobolectricTestRunner::class)
class VigieTest {
    private fun recus() = File("stubs/servers/etat/plantages").listFiles()
        ?.filter { it.name.endsWith("-anomalie.json") && "ecran-fige" in it.readText() }.orEmpty()

    /** Le fil principal ne répond plus sous une activité visible : la vigie le signale au serveur des rapports. */
    @Test fun ecranFige() {
        StandIns.demarrer()
        val avant = recus().size
        Hote.ouvrir(Activity::class.java)
        // Le fil principal (celui du test) ne traite pas la sonde pendant que l'horloge avance.
        val fin = System.currentTimeMillis() + 60_000
        while (recus().size == avant && System.currentTimeMillis() < fin) {
            Thread.sleep(100); ShadowSystemClock.advanceBy(Duration.ofMillis(250))
        }
        assertTrue(recus().size > avant)
    }
}
