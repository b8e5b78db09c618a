package fr.alvonor.montv

import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Photos des acteurs d'une fiche (Wikipédia, puis Wikidata et Commons), par les stand-ins. */
@RunWith(RobolectricTestRunner::class)
class ActorPhotoTest {
    @Before fun serveurs() = StandIns.demarrer()

    @Test fun photosDesActeurs() {
        val c = RuntimeEnvironment.getApplication()
        // Résumé Wikipédia d'une actrice : sa vignette.
        val wiki = ActorPhoto.url(c, "Camille Verdier")!!
        assertTrue(wiki, wiki.startsWith("https://upload.wikimedia.org/wikipedia/commons/thumb/"))
        // Page d'un homonyme non acteur : l'élément Wikidata d'acteur, par Commons.
        val wd = ActorPhoto.url(c, "Thomas Reiner")!!
        assertEquals("https://commons.wikimedia.org/wiki/Special:FilePath/Thomas%20Reiner%20Wien.png?width=300", wd)
        val img = URL(wd).openConnection() as HttpURLConnection
        assertEquals(200, img.responseCode)
        assertEquals("image/png", img.contentType)
        // Connu de Wikidata sans image : aucune photo, et la réponse est gardée en cache.
        assertNull(ActorPhoto.url(c, "Sam Okafor"))
        assertTrue(c.cacheDir.listFiles()!!.any { it.name.endsWith(".url") && it.length() == 0L })
    }
}
