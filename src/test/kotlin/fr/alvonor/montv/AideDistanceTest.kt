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
import org.robolectric.annotation.Config

/**
 * Aide à distance, ouverte des réglages de l'accueil (RecevoirAideActivity). Le code affiché
 * est saisi par l'aidant (stand-in pem.py), l'accord s'ouvre ; en texte seul l'aidant lance un
 * diagnostic et reçoit sa réponse par le relais, une touche lui est refusée, et le bandeau posé sur
 * l'accueil arrête la session ; avec l'écran, l'accord du système donne la session à
 * EcranDistantService, qui envoie l'écran (capture de HoteCapture) et prend les touches de l'aidant.
 */
@Config(shadows = [OmbreProjectionManager::class, OmbreEncodeur::class])
@RunWith(RobolectricTestRunner::class)
class AideDistanceTest {
    @Before fun serveurs() = StandIns.demarrer()

    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var accueil: ActivityController<MainActivity>
    private lateinit var recevoir: ActivityController<RecevoirAideActivity>

    private fun bouton(a: Activity, texte: String) = Hote.vues(a.window.decorView).first { it is Button && it.text == texte } as Button

    /** L'activité [cls] que l'appli a démarrée. */
    private fun demarree(cls: Class<*>): Intent {
        var i: Intent? = null
        Hote.jusqua { i = shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == cls.name } ?: i; i != null }
        return i!!
    }

    /** De l'accueil (réglages, « Aide à distance ») à l'accord ouvert ; rend l'accord et la session de l'aidant. */
    private fun demande(): Pair<ActivityController<AccordPriseEnMainActivity>, JSONObject> {
        Hote.tele()
        PremierAiguillage.listeReportee(app)
        accueil = Hote.ouvrir(MainActivity::class.java).windowFocusChanged(true)
        Hote.dialogue()?.dismiss()
        Hote.clic(accueil.get(), "⚙")
        Hote.clic(accueil.get(), app.getString(R.string.aideweb_titre))
        recevoir = Robolectric.buildActivity(RecevoirAideActivity::class.java, demarree(RecevoirAideActivity::class.java)).setup()
        Hote.jusqua { AideWeb.code != null }
        val s = StandIns.pem(JSONObject().put("action", "aidant_rejoindre").put("code", AideWeb.code)
            .put("aidant", "Ana  Lu").put("pays", "BE").put("duree_min", 20))
        val i = demarree(AccordPriseEnMainActivity::class.java)
        assertEquals("Ana Lu", i.getStringExtra("aidant"))
        val accord = Robolectric.buildActivity(AccordPriseEnMainActivity::class.java, i).setup()
        assertEquals("web", AccordPriseEnMainActivity.affichee)
        assertFalse(bouton(accord.get(), "Accepter").isEnabled)
        return accord to JSONObject().put("session", s.getInt("session")).put("jeton_aidant", s.getString("jeton_aidant"))
    }

    /** La session démarrée ferme l'écran d'aide ; l'hôte le détruit, l'accueil reste. */
    private fun sessionOuverte() {
        Hote.jusqua { AideWeb.sessionWeb > 0 && recevoir.get().isFinishing }
        recevoir.pause().stop().destroy()
    }

    private fun aidant(s: JSONObject, action: String) = JSONObject(s.toString()).put("action", action)

    /** Les messages que l'aidant reçoit jusqu'à [fin]. */
    private fun recevoir(s: JSONObject, fin: (List<JSONObject>, JSONObject) -> Boolean): List<JSONObject> {
        val recus = mutableListOf<JSONObject>()
        Hote.jusqua {
            val r = StandIns.pem(aidant(s, "aidant_recevoir").put("attente_s", 1))
            r.getJSONArray("messages").let { m -> for (k in 0 until m.length()) recus.add(JSONObject(m.getString(k))) }
            fin(recus, r.getJSONObject("images"))
        }
        return recus
    }

    @Test fun sessionTexteEtBandeau() {
        val (accord, s) = demande()
        bouton(accord.get(), "Texte seulement").performClick()
        accord.pause().stop().destroy()
        sessionOuverte()
        assertTrue(AideWeb.texteEnCours())
        StandIns.pem(aidant(s, "aidant_envoyer").put("message", JSONObject().put("t", "diag").put("id", "m1").put("k", "memoire")))
        StandIns.pem(aidant(s, "aidant_envoyer").put("message", JSONObject().put("t", "touche").put("k", "ok")))
        val recus = recevoir(s) { m, _ -> m.any { it.optString("t") == "res" } && m.any { it.optString("t") == "diag_res" } }
        val diag = recus.first { it.optString("t") == "diag_res" }
        assertTrue(diag.getBoolean("ok") && diag.getJSONObject("d").has("ram_totale_mo"))
        assertEquals("texte_seul", recus.first { it.optString("t") == "res" }.getString("m"))
        // Le bandeau est sur l'écran qui reste, et c'est de là que l'aidé arrête l'aide.
        Hote.jusqua { Hote.vues(accueil.get().window.decorView).any { it is Button && it.text == app.getString(R.string.aideweb_arreter) } }
        bouton(accueil.get(), app.getString(R.string.aideweb_arreter)).performClick()
        Hote.jusqua { StandIns.pem(aidant(s, "aidant_etat")).getBoolean("fermee") }
        assertEquals("tele_arretee_tele", StandIns.pem(aidant(s, "aidant_etat")).getString("motif"))
        Hote.jusqua { AideWeb.sessionWeb == 0 && !AideWeb.texteEnCours() }
    }

    @Test fun partageEcran() {
        val (accord, s) = demande()
        Thread.sleep(AideWebRegles.ACCEPTER_APRES_MS)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        bouton(accord.get(), "Accepter").performClick()
        // L'accord de capture du système, rendu à l'activité comme Android le fait.
        val capture = shadowOf(accord.get()).nextStartedActivityForResult
        shadowOf(accord.get()).receiveResult(capture.intent, Activity.RESULT_OK, Intent())
        accord.pause().stop().destroy()
        val svc = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == EcranDistantService::class.java.name }
        Robolectric.buildService(EcranDistantService::class.java, svc).create().startCommand(0, 1)
        sessionOuverte()
        // L'aidant reçoit la configuration puis des images clés de l'écran.
        recevoir(s) { _, im -> im.getInt("config") > 0 && im.getInt("cles") > 1 }
        // Une flèche de l'aidant déplace le focus de l'accueil (le premier élément l'a, comme Android le
        // donne à l'ouverture d'un écran hors mode tactile, ce que l'hôte ne fait pas).
        val decor = accueil.get().window.decorView
        decor.restoreDefaultFocus()
        val avant = decor.findFocus()
        StandIns.pem(aidant(s, "aidant_envoyer").put("message", JSONObject().put("t", "touche").put("k", "bas")))
        assertTrue(avant != null && Hote.attendre(5_000) { decor.findFocus() !== avant })
        StandIns.pem(aidant(s, "aidant_fermer"))
        Hote.jusqua { !EcranDistantService.enCours && AideWeb.sessionWeb == 0 }
    }
}
