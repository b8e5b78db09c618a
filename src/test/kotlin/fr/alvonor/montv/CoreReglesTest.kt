package fr.alvonor.montv

import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Règles sur lesquelles reposent les profils, les sauvegardes et le blocage.
// Application nue : ces règles ne passent pas par le démarrage de MonTVApp.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CoreReglesTest {
    private val c: Context = RuntimeEnvironment.getApplication()

    @Test
    fun clesPersonnellesRouteesVersLeProfil() {
        val foyer = c.getSharedPreferences("montv", 0)
        val a = RouteurPrefs(foyer, c.getSharedPreferences("montv-pa", 0))
        val b = RouteurPrefs(foyer, c.getSharedPreferences("montv-pb", 0))
        a.edit().putString("likes", "[\"VOD:1\"]").putString("pin", "1234").putLong("pinJusqua", 5L).commit()
        // Goûts : dans le fichier du profil ; code parental et session : dans le foyer.
        assertEquals("[\"VOD:1\"]", c.getSharedPreferences("montv-pa", 0).getString("likes", null))
        assertFalse(foyer.contains("likes"))
        assertEquals("1234", foyer.getString("pin", null))
        assertEquals(5L, foyer.getLong("pinJusqua", 0L))
        // L'autre profil partage le foyer mais pas les goûts ; une copie égarée au foyer reste cachée.
        foyer.edit().putString("likes", "[\"VOD:9\"]").commit()
        assertNull(b.getString("likes", null))
        assertEquals("1234", b.getString("pin", null))
        assertEquals(setOf("likes", "pin", "pinJusqua"), a.all.keys)
    }

    @Test
    fun categoriesDesClesPourLesSauvegardes() {
        assertEquals(Cles.Cat.PERSONNEL, Cles.categorie("hist"))
        assertEquals(Cles.Cat.PERSONNEL, Cles.categorie("codeAcces"))
        assertEquals(Cles.Cat.FOYER, Cles.categorie("extraSources"))
        assertEquals(Cles.Cat.FOYER, Cles.categorie("profilsJson"))
        assertEquals(Cles.Cat.APPAREIL, Cles.categorie("audioDelay:tv"))
        assertFalse(Cles.sauvegardable("pinJusqua"))
        assertTrue(Cles.sauvegardable("fav"))
        // Restauration : les clés de l'appareil ne sont ni effacées ni reprises de la sauvegarde.
        val locales = listOf("fav", "pin", "torOn", "vq:42")
        assertEquals(listOf("fav", "pin"), Cles.aEffacerAvantRestauration(locales))
        assertEquals(listOf("likes"), Cles.aRestaurer(listOf("likes", "pinJusqua", "adaptCap2:wifi")))
    }

    @Test
    fun titresEtIdentifiantsBloques() {
        val ok = Item("c1", "TF1 HD", kind = Kind.LIVE)
        val bloque = Item("c2", "BFM TV", kind = Kind.LIVE)
        assertFalse(Blocage.item(ok))
        assertTrue(Blocage.titre("CNews"))
        // Une version bloquée bloque le contenu ; son id est ensuite reconnu seul (secours).
        assertTrue(Blocage.item(ok.copy(id = "c3", alts = listOf(bloque))))
        assertTrue(Blocage.id("c2"))
        assertFalse(Blocage.id("c1"))
        assertEquals(listOf(ok), Blocage.filtrer(listOf(bloque, ok)))
        // File : l'entrée bloquée sort, l'index suit l'entrée visée ; tout bloqué → null.
        val e = listOf(Entry("u1", "BFM Paris", "LIVE:1"), Entry("u2", "TF1", "LIVE:2"), Entry("u3", "France 2", "LIVE:3"))
        assertEquals(e.drop(1) to 1, Blocage.filtrerFile(e, 2))
        assertNull(Blocage.filtrerFile(e.take(1), 0))
    }
}
