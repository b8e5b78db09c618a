package fr.alvonor.montv

import android.app.ActivityManager
import android.content.Intent
import android.os.SystemClock
import android.view.KeyEvent
import android.widget.EditText
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Sources, mise à jour en fond, fiche et épisodes d'une série contre le fournisseur IPTV de stubs ; règles de Catalog. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Hote.Focus::class])
class CatalogueTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val xtream = Cfg("xtream", "http://iptv.example", "demo", "demo2026", "")
    // Un autre compte : la même liste en M3U aurait la même identité (Lid) que la source Xtream.
    private val m3u = "http://iptv.example/get.php?username=essai&password=essai2026&type=m3u_plus"

    @Before fun serveurs() = StandIns.demarrer()

    private fun charger(): Boolean {
        var ok: Boolean? = null
        Catalog.load(app, null, force = true) { ok = it }
        Hote.jusqua { ok != null }
        return ok!!
    }

    private fun setup(i: Intent) = Robolectric.buildActivity(SetupActivity::class.java, i).setup().get()

    /** Extras du dehors, formulaire d'édition ; mot de passe refusé et serveur vide en échec. */
    @Test fun sourcesDansSetup() {
        val a = setup(Intent().putExtra("m3u", m3u))
        assertEquals(Cfg("m3u", "", "", "", m3u), Store.cfg(app))
        assertTrue(a.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        // Les extras Xtream remplacent la source principale, serveur mis en forme.
        setup(Intent().putExtra("server", "iptv.example").putExtra("user", "demo").putExtra("pass", "demo2026"))
        assertEquals(listOf(xtream), Store.sources(app).map { it.copy(server = it.server.trimEnd('/')) })
        // Formulaire d'édition de la première source : le mot de passe devient faux.
        val f = setup(Intent().putExtra("edit", 0))
        val champs = Hote.vues(f.window.decorView).filterIsInstance<EditText>()   // serveur, identifiant, mot de passe, M3U
        assertEquals("demo", champs[1].text.toString())
        // Suppr va au champ focalisé : un caractère de trop s'efface, l'écran reste.
        champs[2].setText("fauxx"); champs[2].requestFocus(); champs[2].setSelection(5)
        val t = SystemClock.uptimeMillis()
        for (sens in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) f.window.decorView.dispatchKeyEvent(KeyEvent(t, t, sens, KeyEvent.KEYCODE_DEL, 0))
        assertEquals("faux", champs[2].text.toString())
        assertFalse(f.isFinishing)
        Hote.clic(f, f.getString(R.string.setup_enregistrer))
        assertEquals("faux", Store.sources(app)[0].pass)
        assertTrue(f.isFinishing)
        // Avec la liste M3U et une source sans serveur : seules les deux fautives restent sans titres.
        Store.addSource(app, Cfg("m3u", "", "", "", m3u)); Store.addSource(app, Cfg("xtream", "", "demo", "demo2026", ""))
        assertTrue(charger())
        assertTrue(Catalog.live.any { it.id.startsWith("s1~") })
        assertFalse(Catalog.live.any { it.id.startsWith("s2~") })
        // Un compte refusé n'est pas gardé en cache et ses listes ne sont pas demandées.
        assertFalse(File(app.cacheDir, "liste0_compte.json").exists() || File(app.cacheDir, "liste0_get_live_streams.json").exists())
        // Seule de nouveau, la source Xtream éditée passe en M3U : le lien saisi est gardé, le serveur resté dans le champ caché non.
        Store.removeSource(app, 2); Store.removeSource(app, 1)
        val e = setup(Intent().putExtra("edit", 0))
        Hote.clic(e, e.getString(R.string.setup_mode_m3u_titre))
        val lien = "http://iptv.example/get.php?username=autre&password=autre2026&type=m3u_plus"
        Hote.vues(e.window.decorView).filterIsInstance<EditText>().last().setText(lien)
        Hote.clic(e, e.getString(R.string.setup_enregistrer))
        assertEquals(Cfg("m3u", "", "", "", lien), Store.sources(app)[0])
    }

    /** RefreshJob relit la source et pose le catalogue et son instantané. */
    @Test fun refreshJob() {
        Store.saveCfg(app, xtream)
        val am = app.getSystemService(ActivityManager::class.java)!!
        shadowOf(am).setMemoryInfo(ActivityManager.MemoryInfo().apply { availMem = 2L shl 30; totalMem = 4L shl 30 })
        val job = Robolectric.buildService(RefreshJob::class.java).create().get()
        assertTrue(job.onStartJob(Hote.parametresJob(4242)))
        Hote.jusqua { File(app.cacheDir, "catalogue6.bin").isFile }
        assertTrue(Catalog.vod.any { it.title.startsWith("Le Dernier Phare") })
    }

    /** Règles : préfixes de source, versions groupées, langue, adultes et code parental, adresses de lecture. */
    @Test fun reglesDuCatalogue() {
        Store.saveCfg(app, xtream); Store.addSource(app, Cfg("m3u", "", "", "", m3u))
        assertTrue(charger())
        val tf1 = Catalog.live.first { it.id == "101" }
        val copie = Catalog.live.first { SyncCles.rang(it.id) == 1 }
        assertTrue(copie.id.startsWith("s1~"))
        assertEquals(2, Catalog.numeroListe(copie.id))
        assertEquals("http://iptv.example/live/demo/demo2026/101.ts", Catalog.streamUrl(app, tf1))
        assertEquals(copie.url, Catalog.streamUrl(app, copie))
        val film = Catalog.vod.first { it.id == "2002" }
        assertEquals("http://iptv.example/movie/demo/demo2026/2002.mkv", Catalog.streamUrl(app, film))
        // Les versions d'un même film forment un seul titre.
        val g = Catalog.groupOf("2002")!!
        assertTrue(g.alts.map { it.id }.containsAll(listOf("2001", "2002", "2011")))
        // Adultes : voilés sans code parental, ouverts une fois le code saisi.
        val adulte = Catalog.live.first { it.id == "191" }
        assertTrue(Catalog.isAdult(adulte) && Catalog.isProtected(app, adulte))
        assertFalse(Catalog.isProtected(app, tf1))
        Store.setPin(app, "1234"); Store.unlock(app)
        assertFalse(Catalog.isProtected(app, adulte))
        // Langue choisie : le français seulement.
        Store.setLangs(app, setOf("FR"))
        val vus = Catalog.visible(app, Catalog.vod).map { it.title }
        assertTrue(vus.toString(), vus.any { it.startsWith("Nuit blanche") })
        assertFalse(vus.toString(), vus.any { it.startsWith("The Silent Orchard") })
    }

    /** Fiche d'une série, ses épisodes chargés (bouton du premier), la ligne d'un épisode lit cet épisode ;
     *  sans titre en attente, l'écran se ferme. */
    @Test fun fiche() {
        Store.saveCfg(app, xtream)
        assertTrue(charger())
        Pending.item = Catalog.series.first { it.id == "301" }
        val a = Robolectric.buildActivity(DetailActivity::class.java).setup().get()
        Hote.jusqua { Hote.textes(a).contains("▶  " + a.getString(R.string.episode_btn_commencer, "S1 · E1")) }
        Hote.clic(a, "E2  ")
        assertEquals(PlayerActivity::class.java.name, Hote.suivante()?.component?.className)
        assertTrue(Queue.entries[Queue.index].title.endsWith("S1E2"))
        Pending.item = null
        assertTrue(Robolectric.buildActivity(DetailActivity::class.java).setup().get().isFinishing)
    }

    /** Épisodes d'une série par saison ; une série inconnue du fournisseur n'en a aucun. */
    @Test fun episodes() {
        Store.saveCfg(app, xtream)
        fun ouvrir(id: String) = Robolectric.buildActivity(SeriesActivity::class.java,
            Intent().putExtra("id", id).putExtra("title", "Brigade Nord")).setup().get()
        val a = ouvrir("302")
        Hote.jusqua { Hote.textes(a).any { "La filature" in it } }
        val b = ouvrir("999")
        Hote.jusqua { Hote.textes(b).contains(b.getString(R.string.episode_aucun)) }
    }
}
