package fr.alvonor.montv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

// Règles du relais d'accueil (HomeProxyActivity, HomeMode.openStock) et des applis
// masquées de l'accueil et d'AppsActivity.
class AccueilReglesTest {
    @Test
    fun leRelaisChoisitLAccueilSystemeDOrigine() {
        assertTrue(RegleHomeProxy.actif(isTv = true, iso = false))
        assertTrue(RegleHomeProxy.actif(isTv = false, iso = true))
        assertFalse(RegleHomeProxy.actif(isTv = false, iso = false))
        val nous = "fr.example.montv"
        val trouves = listOf(
            RegleHome.Trouve("com.android.tv.settings", "com.android.tv.settings.FallbackHome", true),
            RegleHome.Trouve(nous, "fr.alvonor.montv.HomeProxyActivity", true),
            RegleHome.Trouve("com.tiers.lanceur", "com.tiers.lanceur.Home", false),
            RegleHome.Trouve("com.google.android.tvlauncher", "com.google.android.tvlauncher.MainActivity", true),
        )
        // Ni secours, ni nous, ni les Réglages, ni un lanceur non système.
        assertEquals("com.google.android.tvlauncher", RegleStock.choisir(trouves, nous)?.pkg)
        assertNull(RegleStock.choisir(trouves.take(3), nous))
    }

    @Test
    fun lesApplisMasqueesParDefautCedentAuChoix() {
        assertEquals(AppsMasquees.DEFAUT, AppsMasquees.effectif(null))
        // Un choix vide est un vrai choix : rien n'est masqué.
        assertEquals(emptySet<String>(), AppsMasquees.effectif(emptySet()))
        assertEquals(setOf("com.tiers.jeu"), AppsMasquees.effectif(setOf("com.tiers.jeu")))
    }
}
