package fr.alvonor.montv

import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Règles de Catalog : préfixes de source, adresses de lecture, versions, visibilité. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CatalogTest {
    private val c: Context = RuntimeEnvironment.getApplication()

    @Test
    fun prefixesDeSourceEtAdresses() {
        Store.saveCfg(c, Cfg("xtream", "a.example:8080/", "u", "p", ""))
        Store.addSource(c, Cfg("xtream", "https://b.example", "u2", "p2", ""))
        assertEquals("http://a.example:8080/live/u/p/7.ts", Catalog.streamUrl(c, Item("7", "Une", kind = Kind.LIVE)))
        assertEquals("https://b.example/movie/u2/p2/42.mkv",
            Catalog.streamUrl(c, Item("s1~42", "Film", kind = Kind.VOD, ext = "mkv")))
        // Une entrée M3U porte son adresse ; une source absente n'en donne aucune.
        assertEquals("http://x/1.ts", Catalog.streamUrl(c, Item("s1~u1", "M", kind = Kind.LIVE, url = "http://x/1.ts")))
        assertEquals("", Catalog.streamUrl(c, Item("s5~9", "?", kind = Kind.VOD)))
        assertEquals(2, Catalog.numeroListe("s1~42"))
    }

    @Test
    fun retraitDUneListeRenumeroteLesSuivantes() {
        assertEquals("s1~42", RetraitListe.id("s2~42", 1))
        assertEquals(null, RetraitListe.id("s1~7", 1))
    }

    @Test
    fun versionsRegroupees() {
        val a = Item("1", "Le Film (2019) [VF]", kind = Kind.VOD, rating = 5.0)
        val b = Item("s1~2", "Le Film (2019) 1080p", kind = Kind.VOD, rating = 7.0)
        val autre = Item("3", "Autre Film", kind = Kind.VOD)
        val g = Catalog.group(listOf(a, b, autre))
        assertEquals(2, g.size)
        // Le représentant est la version la mieux notée, ses versions comprises.
        assertEquals("s1~2", g[0].id)
        assertEquals(listOf("s1~2", "1"), g[0].alts.map { it.id })
    }

    @Test
    fun visibiliteLangueCategorieAdultes() {
        val fr = Item("1", "Film FR", kind = Kind.VOD, cat = "5", lang = "FR")
        val en = Item("2", "Film EN", kind = Kind.VOD, cat = "5", lang = "EN")
        val cachee = Item("3", "Caché", kind = Kind.VOD, cat = "9", lang = "FR")
        val adulte = Item("4", "Nuit", kind = Kind.VOD, cat = "5", lang = "XXX")
        Store.setLangs(c, setOf("FR"))
        Store.setHidden(c, setOf("VOD:9"))
        assertEquals(listOf("1", "4"), Catalog.visible(c, listOf(fr, en, cachee, adulte)).map { it.id })
        // Les titres adultes restent verrouillés tant que le code n'est pas saisi.
        assertTrue(Catalog.isAdult(adulte))
        assertTrue(Catalog.isProtected(c, adulte))
        assertFalse(Catalog.isProtected(c, fr))
        Store.setPin(c, "1234")
        Store.unlock(c)
        assertTrue(Catalog.adultOk(c))
        assertFalse(Catalog.isProtected(c, adulte))
    }
}
