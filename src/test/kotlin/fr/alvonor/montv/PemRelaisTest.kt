package fr.alvonor.montv

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Aide à distance, côté relais : le téléviseur, branché au relais par PemWebSocket avec le ticket que le
 * serveur donne après l'accord, échange textes et images avec l'aidant ; l'aidant qui ferme
 * coupe le relais par 4000. Le téléviseur est joué ici par les requêtes qu'AideWeb fait, pour suivre
 * les trames binaires et la coupure que AideDistanceTest ne voit pas.
 */
@RunWith(RobolectricTestRunner::class)
class PemRelaisTest {
    @Before fun serveurs() = StandIns.demarrer()

    @Test fun televiseurEtAidantParLeRelais() {
        val cle = AideWebRegles.nouvelleCle(); val jeton = AideWebRegles.nouvelleCle()
        val inv = StandIns.pem(JSONObject().put("action", "invitation").put("cle", cle).put("jeton", jeton))
        assertTrue(AideWebRegles.codeValide(inv.getString("code")))
        val aidant = StandIns.pem(JSONObject().put("action", "aidant_rejoindre").put("code", inv.getString("code"))
            .put("aidant", "Ana").put("pays", "FR"))
        val s = JSONObject().put("session", aidant.getInt("session")).put("jeton_aidant", aidant.getString("jeton_aidant"))
        fun contact(extra: JSONObject) = StandIns.pem(JSONObject(extra.toString()).put("action", "invitation_contact")
            .put("cle", cle).put("jeton", jeton).put("invitation", inv.getInt("invitation")))
        val sid = contact(JSONObject()).getJSONObject("session").getInt("id")
        val r = contact(JSONObject().put("reponse", JSONObject().put("session", sid).put("accord", "accepte")).put("ticket", sid))

        val recus = LinkedBlockingQueue<String>(); val fermes = LinkedBlockingQueue<Pair<Int, String>>()
        val ws = PemWebSocket(r.getString("relais"), object : PemWebSocket.Ecouteur {
            override fun onTexte(t: String) { recus.add(t) }
            override fun onFerme(code: Int, raison: String) { fermes.add(code to raison) }
        })
        ws.connecter(); ws.envoyerTexte(r.getString("ticket"))
        assertEquals("relais", JSONObject(recus.poll(5, TimeUnit.SECONDS)!!).getString("t"))

        StandIns.pem(JSONObject(s.toString()).put("action", "aidant_envoyer").put("message", JSONObject().put("t", "ping").put("n", 4)))
        assertEquals(4, JSONObject(recus.poll(5, TimeUnit.SECONDS)!!).getInt("n"))
        ws.envoyerTexte(JSONObject().put("t", "pong").put("n", 4).toString())
        ws.envoyerBinaire(byteArrayOf(2, 0, 0, 0, 0, 0, 0, 0, 0), ByteArray(100))
        var lu = StandIns.pem(JSONObject(s.toString()).put("action", "aidant_recevoir").put("attente_s", 5))
        while (lu.getJSONObject("images").getInt("cles") == 0)
            lu = StandIns.pem(JSONObject(s.toString()).put("action", "aidant_recevoir").put("attente_s", 5))
        assertEquals(109, lu.getJSONObject("images").getInt("octets"))

        StandIns.pem(JSONObject(s.toString()).put("action", "aidant_fermer"))
        assertEquals(4000 to "fermee_aidant", fermes.poll(5, TimeUnit.SECONDS))
        // Le sondage suivant ne porte plus de session : AideWeb ferme la sienne.
        assertFalse(contact(JSONObject()).has("session"))
    }
}
