package fr.alvonor.montv

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

// Démarrage, profils et leur code, code parental, favoris, sauvegardes locales.
@RunWith(RobolectricTestRunner::class)
class CoreTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    @After fun fin() { Profils.invalider(); Parental.listener = null }
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun accueil(): Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun vues(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { vues(v.getChildAt(it)) } else emptyList()
    private fun cliquer(racine: View, texte: String) {
        val v = vues(racine).first { (it as? TextView)?.text?.toString()?.contains(texte) == true }
        generateSequence(v) { it.parent as? View }.first { it.isClickable }.performClick()
        idle()
    }

    @Test
    fun demarrageRestaureLeDepotEtReverrouilleAEcranEteint() {
        val depot = File(app.getExternalFilesDir(null), "restore/files")
        depot.mkdirs(); File(depot, "marque.txt").writeText("ok")
        // Le dossier d'une restauration précédente est encore là : ce dépôt-ci n'est appliqué qu'une fois.
        File(app.getExternalFilesDir(null), "restore-fait/files").mkdirs()
        (app as MonTVApp).onCreate()
        assertEquals("ok", File(app.filesDir, "marque.txt").readText())
        assertTrue(File(app.getExternalFilesDir(null), "restore-fait").isDirectory)
        assertFalse(File(app.getExternalFilesDir(null), "restore").exists())
        // Code du profil : l'écran de code l'accorde, l'extinction de l'écran le reprend.
        val id = Profils.actifId(app)
        assertTrue(Verrou.definir(app, id, "482915"))
        assertTrue(Verrou.requis(app))
        val ctl = Robolectric.buildActivity(VerrouActivity::class.java,
            Intent(app, VerrouActivity::class.java).putExtra("porte", true)).setup()
        fun taper(code: String) { code.forEach { ctl.get().onKeyDown(KeyEvent.KEYCODE_0 + (it - '0'), null) }; idle(1500) }
        taper("111111")
        assertFalse(ctl.get().isFinishing)
        assertEquals(1, Verrou.moteur(app).echecs(id))
        taper("482915")
        assertTrue(ctl.get().isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(ctl.get()).resultCode)
        assertFalse(Verrou.requis(app))
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF)); idle()
        assertTrue(Verrou.requis(app))
    }

    @Test
    fun profilsChoixDUnAutreProfil() {
        val lea = Profils.creer(app, "Léa", 1, false)!!
        val ctl = Robolectric.buildActivity(ProfilsActivity::class.java,
            Intent(app, ProfilsActivity::class.java).putExtra("mode", "choix")).setup()
        cliquer(ctl.get().window.decorView, "Léa")
        assertEquals(lea.id, Profils.actifId(app))
        assertEquals(RelanceActivity::class.java.name, shadowOf(ctl.get()).nextStartedActivity.component?.className)
    }

    @Test
    fun codeParentalEtSaFenetreDeDeverrouillage() {
        val a = accueil()
        Store.setPin(a, "1234")
        var fait = 0
        fun saisir(code: String) {
            val d = ShadowDialog.getLatestDialog() as AlertDialog
            vues(d.window!!.decorView).filterIsInstance<EditText>().single().setText(code)
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        }
        Parental.require(a) { fait++ }
        saisir("0000")
        assertEquals(0, fait)
        assertEquals(s(a, R.string.parental_code_incorrect), ShadowToast.getTextOfLatestToast())
        var avis = 0
        Parental.listener = { avis++ }
        Parental.require(a) { fait++ }
        saisir("1234")
        assertEquals(1, fait)
        // Session de 5 minutes : plus de question, puis l'avis d'expiration.
        assertTrue(Store.unlocked(a) && Store.unlockLeft(a) in 299_000L..300_000L)
        ShadowDialog.reset()
        Parental.require(a) { fait++ }
        assertEquals(2, fait)
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(1, avis)
        idle(300_300)
        assertEquals(2, avis)
        Store.relock(a)
        assertFalse(Store.unlocked(a))
        // Un profil enfant est refusé, même sans code.
        Store.setPin(a, "")
        Profils.poserActif(a, Profils.creer(a, "Tom", 2, true)!!.id)
        Parental.require(a) { fait++ }
        assertEquals(2, fait)
    }

    @Test
    fun favorisPuisSauvegardeEtRestauration() {
        val a = accueil()
        val film = Item("42", "Le Film", kind = Kind.VOD)
        assertTrue(Actions.toggleFav(a, film))
        assertEquals(s(a, R.string.actions_toast_ajoute_liste), ShadowToast.getTextOfLatestToast())
        assertTrue(Actions.toggleFav(a, Item("7", "Série", kind = Kind.SERIES)))
        assertEquals(listOf("7", "42"), Store.favs(a).map { it.id })
        val zip = SauvegardeLocale.export(a)!!
        assertEquals(zip, SauvegardeLocale.latest(a))
        assertFalse(Actions.toggleFav(a, film))
        assertFalse(Store.isFav(a, film))
        assertNull(SauvegardeLocale.restore(a, zip))
        assertTrue(Store.isFav(a, film))
        // Un fichier qui n'est pas une sauvegarde : message, rien ne change.
        val faux = File(a.cacheDir, "faux.zip").apply { writeText("pas un zip") }
        assertNotNull(SauvegardeLocale.restore(a, faux))
        assertTrue(Store.isFav(a, film))
    }

    @Test
    fun quizDesGoutsPuisMesGouts() {
        val ctl = Robolectric.buildActivity(TasteActivity::class.java, Intent(app, TasteActivity::class.java).putExtra("court", true)).setup()
        val q = ctl.get()
        fun fleche(code: Int) { q.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)); Thread.sleep(100); idle(600) }
        fleche(KeyEvent.KEYCODE_DPAD_RIGHT); fleche(KeyEvent.KEYCODE_DPAD_LEFT); fleche(KeyEvent.KEYCODE_DPAD_UP)
        q.onBackPressed()
        val fin = System.currentTimeMillis() + 10_000
        while (!q.isFinishing && System.currentTimeMillis() < fin) { Thread.sleep(50); idle(100) }
        assertEquals(Activity.RESULT_OK, shadowOf(q).resultCode)
        assertTrue(Profils.dossier(app).listFiles()!!.any { it.name.startsWith("profil") && "perso" in it.readText() })
        // Mes goûts : un film aimé passe en écarté depuis sa ligne.
        Store.saveProgress(app, Hist("VOD:42", "Le Film", null, "", 10L, 1000L, Kind.VOD, null, null, System.currentTimeMillis()))
        Store.setTaste(app, "VOD:42", true)
        val m = Robolectric.buildActivity(MyTastesActivity::class.java).setup().get()
        val t = System.currentTimeMillis() + 10_000
        while (vues(m.window.decorView).none { (it as? TextView)?.text?.toString()?.contains("Le Film") == true } && System.currentTimeMillis() < t) { Thread.sleep(50); idle(50) }
        cliquer(m.window.decorView, "Le Film")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        val t2 = System.currentTimeMillis() + 10_000
        while (!("VOD:42" in Store.dislikes(app)) && System.currentTimeMillis() < t2) { Thread.sleep(50); idle() }
        assertTrue(("VOD:42" in Store.dislikes(app)) && "VOD:42" !in Store.likes(app))
    }
}
