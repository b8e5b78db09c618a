package fr.alvonor.montv

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

// YouTube : la rangée de l'accueil et le passage à l'appli YouTube, le compte relié par code
// d'appareil (stand-ins google.py et youtube.py), les règles de choix des vidéos fraîches.
@RunWith(RobolectricTestRunner::class)
class YtTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    companion object { @JvmStatic @BeforeClass fun serveurs() = StandIns.demarrer() }
    @After fun fin() = memoInstallation(null)

    private fun textes(v: View): List<String> = (if (v is TextView) listOf(v.text.toString()) else emptyList()) +
        (if (v is ViewGroup) (0 until v.childCount).flatMap { textes(v.getChildAt(it)) } else emptyList())

    @Test
    fun rangeeYoutubeDeLAccueilEtPassageALAppli() {
        parcoursFini(app)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val titre = s(a, R.string.accueil_rangee_youtube)
        Hote.jusqua { titre in textes(a.window.decorView) }
        assertTrue(titre in textes(a.window.decorView))
        // Sans compte : les tendances du flux public.
        val r = Yt.rangee(a)
        assertFalse(r.abonnements)
        assertEquals("tendMix0001", r.items.first().id)
        // L'apostrophe du flux (&#39;) se lit dans le titre.
        assertEquals("J'ai testé les pires gadgets de cuisine", r.items.first { it.id == "tendMix0002" }.title)
        while (shadowOf(a).nextStartedActivity != null) Unit
        Actions.open(a, r.items.first(), r.items)
        val i = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("https://www.youtube.com/watch?v=tendMix0001", i.dataString)
        assertEquals(Actions.YOUTUBE_PKGS[0], i.`package`)
        Actions.youtubeSearch(a, "tarte & pommes")
        assertEquals("https://www.youtube.com/results?search_query=tarte+%26+pommes", shadowOf(a).nextStartedActivity.dataString)
    }

    @Test
    fun compteYoutubeReliéDepuisLaSynchro() {
        System.setProperty(Sync.PROP_ID_CLIENT, "montv-test"); System.setProperty(Sync.PROP_SECRET_CLIENT, "secret")
        try {
            parcoursFini(app)
            val a = Robolectric.buildActivity(SyncActivity::class.java, Intent(app, SyncActivity::class.java).putExtra("youtube", true)).setup().get()
            val bouton = s(a, R.string.sync_btn_yt_activer_profil)
            val v = ArrayList<View>()
            fun par(x: View) { v.add(x); if (x is ViewGroup) for (k in 0 until x.childCount) par(x.getChildAt(k)) }
            par(a.window.decorView)
            v.first { (it as? TextView)?.text?.toString() == bouton }.let { b -> generateSequence(b) { it.parent as? View }.first { it.isClickable }.performClick() }
            val d = ShadowDialog.getLatestDialog() as AlertDialog
            Hote.jusqua { shadowOf(d).message?.contains("/device") == true }
            val code = shadowOf(d).message.toString().lines().last().trim()
            StandIns.pageGoogle(code, "lea@exemple.fr")
            Hote.jusqua { YtAccount.connected(a) }
            assertTrue(YtAccount.connected(a))
            // Relié : la rangée commence par les vidéos fraîches des abonnements (sans les #shorts).
            val r = Yt.rangee(a)
            assertTrue(r.abonnements)
            assertEquals(YtAccount.subscriptions(a).first(), r.items.first())
            // Ni #shorts ni vidéo de plus de 3 jours parmi les abonnements.
            assertFalse(r.items.any { it.id == "cuisLea0003" || it.id == "cuisLea0004" })
            // Page du téléphone : demande et attente ; la portée YouTube refusée donne PORTEE.
            YtAccount.disconnect(a)
            val c2 = YtAccount.demanderCode(a)!!
            StandIns.pageGoogle(c2.code, "lea@exemple.fr", plus = arrayOf("identite_seule" to "1"))
            assertEquals(YtAccount.Issue.PORTEE, YtAccount.attendre(a, c2) { false })
            assertFalse(YtAccount.connected(a))
        } finally {
            System.clearProperty(Sync.PROP_ID_CLIENT); System.clearProperty(Sync.PROP_SECRET_CLIENT)
        }
    }

    @Test
    fun reglesDesVideosFraiches() {
        val now = System.currentTimeMillis()
        fun v(id: String, live: String = "none", s: Long = 600, ageH: Long = 1, titre: String = "Vidéo") =
            YtAccount.Video(Item(id, titre, kind = Kind.YOUTUBE, sub = "Ch"), live, s, now - ageH * 3_600_000, 0)
        val recent = YtAccountFreshPickRecent(now)
        assertTrue(recent(v("a", ageH = 72)))
        assertFalse(recent(v("a", ageH = 73)) || recent(v("a", ageH = -1)) ||
            recent(YtAccount.Video(Item("z", "t", kind = Kind.YOUTUBE), "none", 600, 0, 0)))
        assertTrue(YtAccountFreshPickNotShort(v("a", s = 180)) && YtAccountFreshPickNotShort(v("a", s = 0)))
        assertFalse(YtAccountFreshPickNotShort(v("a", s = 179)) || YtAccountFreshPickNotShort(v("a", live = "live")) ||
            YtAccountFreshPickNotShort(v("a", s = 0, titre = "Vite #Shorts")))
        val vus = YtAccountFreshPickUnseen(setOf("o"), setOf("r"))
        assertFalse(vus(v("o")) || vus(v("r")))
        assertTrue(vus(v("n")))
        assertTrue(YtAccountFreshPickAbove(v("n")))
    }
}
