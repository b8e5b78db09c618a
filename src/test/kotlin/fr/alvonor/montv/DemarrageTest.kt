package fr.alvonor.montv

import android.app.Activity
import android.content.Intent
import fr.alvonor.montv.Hote.app
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// Le démarrage de build/start.sh : MonTVApp, puis l'activité du lanceur lue dans le manifeste.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "fr-w960dp-h540dp-land-television-mdpi")
class DemarrageTest {
    @Test
    fun unPremierDemarrageArriveSurLaSaisieDeLaListe() {
        StandIns.demarrer()
        assertTrue(app is MonTVApp)
        val lanceur = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(app.packageManager.resolveActivity(lanceur, 0)!!.activityInfo.name) as Class<Activity>
        assertEquals(MainActivity::class.java, cls)
        Hote.ouvrir(cls, lanceur)
        // Sans client Google ni liste : le parcours ouvre la saisie de la source.
        val i = Hote.suivante()!!
        assertEquals(SetupActivity::class.java.name, i.component?.className)
        assertTrue(i.getBooleanExtra("premier", false))
        val setup = Hote.ouvrir(SetupActivity::class.java, i).get()
        assertTrue(Hote.textes(setup).contains(s(setup, R.string.setup_titre)))
    }
}
