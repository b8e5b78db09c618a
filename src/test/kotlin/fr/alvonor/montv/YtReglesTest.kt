package fr.alvonor.montv

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

// Règles sur lesquelles repose le compte YouTube de chaque profil (YtAccount) : jetons par profil,
// migration de l'ancien jeton unique, ordre et résumé des vidéos des abonnements.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class YtReglesTest {
    private val c: Context = RuntimeEnvironment.getApplication()
    private val j = YtJetons(File(c.filesDir, "yt-test"))

    @Test
    fun unJetonParProfilEtUnMarqueurDExpiration() {
        assertTrue(j.ecrire("pa", "1//a") && j.ecrire("pb", "1//b"))
        assertFalse(j.ecrire("../pa", "1//x"))
        j.marquerExpire("pa")
        assertTrue(j.expire("pa"))
        // Une reconnexion lève le marqueur ; oublier un profil ne touche pas l'autre.
        assertTrue(j.ecrire("pa", "1//a2"))
        assertFalse(j.expire("pa"))
        j.effacerProfil("pa")
        assertNull(j.lire("pa"))
        assertEquals("1//b", j.lire("pb"))
    }

    @Test
    fun lAncienJetonNeQuitteSonStockageQuUneFoisRecopie() {
        val sp = c.getSharedPreferences("montv-appareil", 0)
        sp.edit().putString(YtJetons.CLE_ANCIENNE, "1//vieux").commit()
        val retirer = YtAccountRemoveRefresh(sp)
        // Profil adulte actif inconnu : reportée, l'ancien reste.
        assertEquals(YtJetons.Migration.REPORTEE, j.migrer("1//vieux", null, retirer))
        assertTrue(sp.contains(YtJetons.CLE_ANCIENNE))
        // Un autre jeton existe déjà : il est gardé, l'ancien aussi.
        j.ecrire("pc", "1//neuf")
        assertEquals(YtJetons.Migration.CONSERVE, j.migrer("1//vieux", "pc", retirer))
        assertEquals("1//neuf", j.lire("pc"))
        assertTrue(sp.contains(YtJetons.CLE_ANCIENNE))
        // Recopié puis retiré ; un second passage ne refait rien d'autre.
        assertEquals(YtJetons.Migration.FAIT, j.migrer("1//vieux", "pd", retirer))
        assertEquals("1//vieux", j.lire("pd"))
        assertFalse(sp.contains(YtJetons.CLE_ANCIENNE))
        assertEquals(YtJetons.Migration.RIEN, j.migrer(sp.getString(YtJetons.CLE_ANCIENNE, null), "pd", retirer))
        // L'ancien jeton ne va qu'au profil auquel il est attribué, et une seule fois.
        assertTrue(YtJetons.ancienPourProfil("pd", "pd", false))
        assertFalse(YtJetons.ancienPourProfil("pd", "pe", false) || YtJetons.ancienPourProfil("pd", "pd", true))
    }

    @Test
    fun abonnementsDuPlusRecentEtResumeSansLiens() {
        val l = listOf(
            YtAccountSubscriptionRaw("a", "A", "ch", 1_000L, 0, ""),
            YtAccountSubscriptionRaw("b", "B", "ch", 3_000L, 1, ""),
            YtAccountSubscriptionRaw("c", "C", "ch", 2_000L, 2, ""),
        )
        assertEquals(listOf("b", "c", "a"), l.sortedWith(YtAccountSortByMsDescending()).map { it.id })
        val desc = "Court.\n  Abonnez-vous vite : https://www.youtube.com/@cuisinelea maintenant\n" +
            "#recette #dessert #facile #rapide #maison #gourmand #cuisine\nÉcrivez-nous : contact@exemple.fr pour toute question\n" +
            "  Une tarte aux pommes croustillante préparée à la poêle, sans four.  "
        assertEquals(listOf("Une tarte aux pommes croustillante préparée à la poêle, sans four."),
            desc.lines().map(YtAccountDescTrim).filter(YtAccountDescFilter))
    }
}
