package fr.alvonor.montv

import android.view.KeyEvent
import java.io.File
import org.robolectric.RuntimeEnvironment
import com.google.android.gms.cast.CastDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowLog

/** Lecture, coupures remontées, numéro dans le lecteur, mini-guide, kiosque et Cast
 *  sur les flux du stand-in IPTV, puis les règles. */
@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private val base = "http://iptv.example"

    @Before fun avant() {
        StandIns.demarrer()
        Store.saveCfg(RuntimeEnvironment.getApplication(), Cfg("xtream", base, "demo", "demo2026", ""))
    }

    private fun live(id: Int, nom: String) = Entry("$base/live/demo/demo2026/$id.ts", nom, "LIVE:$id", kind = Kind.LIVE)

    private fun lancer(l: List<Entry>, index: Int = 0, startMs: Long = 0): ActivityController<PlayerActivity> {
        Queue.entries = l; Queue.index = index; Queue.startMs = startMs
        return Robolectric.buildActivity(PlayerActivity::class.java).setup()
    }

    private fun journal() = ShadowLog.getLogsForTag("MonTVDiag").map { it.msg }

    private fun coupuresRecues() = File("stubs/servers/etat/plantages").listFiles()
        ?.filter { it.name.endsWith("-coupure.json") }?.sortedBy { it.name }?.map { it.readText() }.orEmpty()

    /** Reprise à la position, puis réouvertures comptées par la lutte jusqu'au dialogue d'arrêt ; position gardée. */
    @Test fun filmRepriseALaPositionPuisArretApresLesReprises() {
        val film = Entry("$base/movie/demo/demo2026/2001.mkv", "Le Dernier Phare (2021)", "VOD:2001", durMs = 6_720_000)
        val c = lancer(listOf(film), startMs = 90_000)
        val a = c.get()
        assertTrue(Hote.attendre(15_000) { journal().any { it == "Lecture : « Le Dernier Phare (2021) » (VOD) depuis 90 s" } })
        assertTrue(Probe.playing)
        // Le flux court du stand-in finit après le saut à la reprise : ce saut n'est pas une coupure du fournisseur.
        assertTrue(Hote.attendre(15_000) { journal().any { it.startsWith("Lutte : coupure (lecteur) → SAUT") } })
        assertTrue(a.safePos() >= 90_000)
        // Chaque réouverture à la position est une coupure comptée : la lutte arrête, le dialogue d'arrêt s'ouvre.
        assertTrue(Hote.attendre(30_000) { journal().any { it == "Lecture arrêtée : coupure" } })
        assertEquals(1, journal().count { it.startsWith("Lutte : coupure (lecteur) → SAUT") })
        assertTrue(journal().count { it.startsWith("Lecture : « Le Dernier Phare") } <= 8)
        Hote.clic(a, "Tester la connexion")
        assertEquals("fin_flux", Hote.suivante()?.getStringExtra(TesterConnexionActivity.EXTRA_INCIDENT))
        c.pause().stop().destroy()
        assertTrue(Store.find(a, "VOD:2001")!!.pos >= 90_000)
        assertFalse(Probe.playing)
    }

    @Test fun fluxMortArreteEtProposeDeRelancer() {
        val mort = Entry("$base/movie/demo/mauvais/2001.mkv", "Mort", "VOD:2001")
        val a = lancer(listOf(mort)).get()
        assertTrue(Hote.attendre(15_000) { journal().any { it.startsWith("Lecture arrêtée") } })
        val d = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Relancer la lecture", d.listView.adapter.getItem(0))
        assertFalse(a.mp.isPlaying)
    }

    /** Direct rouvert en fin de flux, mini-guide à la télécommande ; à la fermeture, la coupure remonte au stand-in (contenu, chaîne). */
    @Test fun directRouvertEnFinDeFluxEtGuideChange() {
        val avant = coupuresRecues().size
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false)
        val c = lancer(listOf(live(101, "FR: TF1 FHD"), live(102, "FR: France 2 HD"))).windowFocusChanged(true)
        val a = c.get()
        fun touche(code: Int) { a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)); a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code)) }
        assertTrue(Hote.attendre(15_000) { journal().any { it == "Lecture : « FR: TF1 FHD » (LIVE) depuis 0 s" } })
        assertTrue(Line.localCount() >= 1)
        // Le flux du stand-in dure quelques secondes : la fin rouvre le direct dans le budget.
        assertTrue(Hote.attendre(30_000) { journal().any { it.startsWith("Direct : réouverture (fin)") } })
        // Mini-guide : OK l'ouvre, HAUT va sur la chaîne suivante, OK la regarde.
        touche(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(Hote.vues(a.window.decorView).filterIsInstance<MiniGuideVue>().single().ouvert)
        touche(KeyEvent.KEYCODE_DPAD_UP)
        touche(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(1, a.idx)
        assertEquals("FR: France 2 HD", a.entry().title)
        assertTrue(Hote.attendre(15_000) { journal().any { it.startsWith("Lecture : « FR: France 2 HD »") } })
        c.pause().stop().destroy()
        Hote.jusqua { coupuresRecues().drop(avant).any { "\"contenu\":\"direct\"" in it && "\"chaine\":\"FR: TF1 FHD\"" in it } }
    }

    /** Mode kiosque : la chaîne s'ouvre sans menu ; un numéro tapé dans le lecteur y change de chaîne. */
    @Test fun kiosqueSansMenuEtNumeroTapeDansLeLecteur() {
        val app = RuntimeEnvironment.getApplication()
        Store.setMainCountry(app, "FR")
        var ok: Boolean? = null
        Catalog.load(app, null, force = true) { ok = it }
        Hote.jusqua { ok != null && Numerotation.aDesNumeros(app) }
        val deux = Channels.findByNumber(app, 2)!!
        Store.setChKiosk(app, true)
        val a = lancer(listOf(live(101, "FR: TF1 FHD"), live(deux.id.toInt(), deux.title))).windowFocusChanged(true).get()
        fun touche(code: Int) { a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)); a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code)) }
        touche(KeyEvent.KEYCODE_MENU)
        assertNull(Hote.dialogue())
        touche(KeyEvent.KEYCODE_2)
        Hote.jusqua(15_000) { a.idx == 1 }
        assertEquals(deux.title, a.entry().title)
    }

    @Test fun diffusionSurLaRouteCast() {
        val e = live(103, "FR: M6 HD")
        val a = lancer(listOf(e)).get()
        assertTrue(Hote.attendre(15_000) { journal().any { it.startsWith("Lecture : « FR: M6 HD »") } })
        val avant = CastDevice.DOUBLURE.chargements.size
        a.menu()
        val menu = ShadowAlertDialog.getLatestAlertDialog()
        val i = (0 until menu.listView.adapter.count).first { menu.listView.adapter.getItem(it) == "Diffuser sur un téléviseur" }
        shadowOf(menu).clickOnItem(i)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        assertTrue(Hote.attendre(5_000) { CastDevice.DOUBLURE.chargements.size > avant })
        assertEquals(e.url, CastDevice.DOUBLURE.chargements.last().media.contentId)
        assertFalse(a.mp.isPlaying)
        // Le flux local finit pendant la diffusion : pas de réouverture ; la fin de la diffusion relance le direct.
        val lectures = journal().count { it.startsWith("Lecture : « FR: M6 HD »") }
        a.reouvrirDirect("fin")
        assertTrue(journal().contains("Direct : pas de réouverture (fin), diffusion en cours"))
        a.menu()
        val m = ShadowAlertDialog.getLatestAlertDialog()
        shadowOf(m).clickOnItem((0 until m.listView.adapter.count).first { m.listView.adapter.getItem(it) == "Arrêter la diffusion" })
        assertTrue(Hote.attendre(15_000) { journal().count { it.startsWith("Lecture : « FR: M6 HD »") } > lectures })
        assertEquals(1, CastDevice.DOUBLURE.chargements.size - avant)
    }

    @Test fun reglesLutteBudgetEtPosition() {
        val l = Lutte(RuntimeEnvironment.getApplication(), null, sondes = { 0 })
        assertEquals(Lutte.Verdict.TRANSPARENTE, l.coupure("lecteur"))
        l.repriseReussie()
        // Reprise tenue moins de 10 min : une seule nouvelle tentative.
        assertEquals(Lutte.Verdict.UNE_SEULE, l.coupure("lecteur"))
        l.saut()
        assertEquals(Lutte.Verdict.SAUT, l.coupure("lecteur"))
        repeat(3) { l.coupure("lecteur") }
        assertEquals(Lutte.Verdict.ARRET, l.coupure("lecteur"))
        assertTrue(l.arretee)
        // Budget du direct : 8 ouvertures sur 10 min ; les plus anciennes sortent de la fenêtre.
        val now = 1_000_000_000L
        val ouvertures = ArrayList((0 until 8).map { now - it * 60_000L })
        assertTrue(DirectRegles.budgetEpuise(ouvertures, now))
        ouvertures.add(now - 600_000L)
        ouvertures.removeAll(BudgetDirectLambda(now))
        assertEquals(8, ouvertures.size)
        assertFalse(DirectRegles.budgetEpuise(ouvertures, now + 181_000L))
        // Reprise : pas d'enregistrement avant d'avoir rejoint la position demandée ; le direct repart du bord.
        assertFalse(RegleLecteur.positionAEnregistrer(90_000L, 10_000L))
        assertTrue(RegleLecteur.positionAEnregistrer(90_000L, 95_000L))
        assertEquals(0L, RegleLecteur.positionAuRetour(true, 95_000L))
    }
}
