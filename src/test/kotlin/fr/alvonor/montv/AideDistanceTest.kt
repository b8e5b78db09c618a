package fr.alvonor.montv

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.Button
import org.json.JSONObject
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
import org.robolectric.android.controller.ActivityController

/**
 * Job 48 : aide à distance depuis RecevoirAideActivity. Le code affiché est saisi par l'aidant
 * (stand-in pem.py), l'accord s'ouvre ; en texte seul l'aidant lance un diagnostic et reçoit sa
 * réponse par le relais, une touche lui est refusée ; avec l'écran, l'accord du système donne
 * la session à EcranDistantService, que l'hôte Robolectric laisse sans MediaProjection.
 */
@RunWith(RobolectricTestRunner::class)
class AideDistanceTest {
    @Before fun serveurs() = StandIns.demarrer()

    private fun bouton(a: Activity, texte: String) = Hote.vues(a.window.decorView).first { it is Button && it.text == texte } as Button

    /** Du code affiché à l'accord ouvert ; rend l'accord et la session de l'aidant. */
    private fun demande(): Pair<ActivityController<AccordPriseEnMainActivity>, JSONObject> {
        val app = RuntimeEnvironment.getApplication()
        Robolectric.buildActivity(RecevoirAideActivity::class.java).setup()
        Hote.jusqua { AideWeb.code != null }
        val s = StandIns.pem(JSONObject().put("action", "aidant_rejoindre").put("code", AideWeb.code)
            .put("aidant", "Ana  Lu").put("pays", "BE").put("duree_min", 20))
        var i: Intent? = null
        Hote.jusqua { i = shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == AccordPriseEnMainActivity::class.java.name } ?: i; i != null }
        assertEquals("Ana Lu", i!!.getStringExtra("aidant"))
        val accord = Robolectric.buildActivity(AccordPriseEnMainActivity::class.java, i).setup()
        assertEquals("web", AccordPriseEnMainActivity.affichee)
        assertFalse(bouton(accord.get(), "Accepter").isEnabled)
        return accord to JSONObject().put("session", s.getInt("session")).put("jeton_aidant", s.getString("jeton_aidant"))
    }

    private fun aidant(s: JSONObject, action: String) = JSONObject(s.toString()).put("action", action)

    @Test fun sessionTexte() {
        val (accord, s) = demande()
        bouton(accord.get(), "Texte seulement").performClick()
        accord.pause().stop().destroy()
        Hote.jusqua { AideWeb.sessionWeb > 0 && AideWeb.texteEnCours() }
        StandIns.pem(aidant(s, "aidant_envoyer").put("message", JSONObject().put("t", "diag").put("id", "m1").put("k", "memoire")))
        StandIns.pem(aidant(s, "aidant_envoyer").put("message", JSONObject().put("t", "touche").put("k", "ok")))
        val recus = mutableListOf<JSONObject>()
        Hote.jusqua {
            StandIns.pem(aidant(s, "aidant_recevoir").put("attente_s", 1)).getJSONArray("messages").let { m ->
                for (k in 0 until m.length()) recus.add(JSONObject(m.getString(k)))
            }
            recus.any { it.optString("t") == "res" } && recus.any { it.optString("t") == "diag_res" }
        }
        val diag = recus.first { it.optString("t") == "diag_res" }
        assertTrue(diag.getBoolean("ok") && diag.getJSONObject("d").has("ram_totale_mo"))
        assertEquals("texte_seul", recus.first { it.optString("t") == "res" }.getString("m"))
        StandIns.pem(aidant(s, "aidant_fermer"))
        Hote.jusqua { AideWeb.sessionWeb == 0 && !AideWeb.texteEnCours() }
    }

    @Test fun sessionEcranSansProjection() {
        val (accord, s) = demande()
        Thread.sleep(AideWebRegles.ACCEPTER_APRES_MS)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        bouton(accord.get(), "Accepter").performClick()
        val capture = shadowOf(accord.get()).nextStartedActivityForResult
        shadowOf(accord.get()).receiveResult(capture.intent, Activity.RESULT_OK, Intent())
        accord.pause().stop().destroy()
        val svc = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(EcranDistantService::class.java.name, svc.component?.className)
        Robolectric.buildService(EcranDistantService::class.java, svc).create().startCommand(0, 1)
        assertTrue(EcranDistantService.enCours)
        // Accord transmis, ticket reçu, puis pas de MediaProjection : la session se ferme.
        Hote.jusqua { StandIns.pem(aidant(s, "aidant_etat")).getBoolean("fermee") }
        assertEquals("tele_capture_impossible", StandIns.pem(aidant(s, "aidant_etat")).getString("motif"))
        Hote.jusqua { !EcranDistantService.enCours && AideWeb.sessionWeb == 0 }
    }
}
