package fr.alvonor.montv

import android.content.ComponentName
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * ControleCompletActivity mène au réglage d'accessibilité du service et dit s'il est
 * coché ; PiloteDistantService refuse une capture tant que la capacité n'est pas accordée (l'hôte
 * Robolectric n'en accorde aucune).
 */
@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class ControleCompletTest {
    private fun vues(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { vues(g.getChildAt(it)) } } ?: emptyList())
    private fun textes(v: View) = vues(v).filterIsInstance<TextView>().map { it.text.toString() }

    @Test fun reglageEtCapture() {
        val ctl = Robolectric.buildActivity(ControleCompletActivity::class.java).setup()
        val a = ctl.get()
        assertTrue(a.getString(R.string.pem_cc_etat_non) in textes(a.window.decorView))
        vues(a.window.decorView).first { it is TextView && it.text == a.getString(R.string.pem_cc_ouvrir) }.performClick()
        val i = shadowOf(a).nextStartedActivity
        val composant = ComponentName(a, PiloteDistantService::class.java).flattenToString()
        assertEquals("android.settings.ACCESSIBILITY_DETAILS_SETTINGS", i.action)
        assertEquals(composant, i.getStringExtra(Intent.EXTRA_COMPONENT_NAME))
        // Service coché dans les réglages : l'écran le dit au retour.
        Settings.Secure.putString(a.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, composant)
        ctl.pause().resume()
        assertTrue(a.getString(R.string.pem_cc_etat_oui) in textes(a.window.decorView))

        val cap = Robolectric.buildService(PiloteDistantService::class.java).create().get().capturer(960, 60)
        assertFalse(cap.ok)
        assertEquals("capture_non_autorisee", cap.code)
    }
}
