package fr.alvonor.montv

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import android.widget.EditText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Parties Google du code de profil oublié (prouvé par le compte relié) et de la connexion proposée par les profils. */
@RunWith(RobolectricTestRunner::class)
class VerrouGoogleTest {
    private val app get() = Hote.app
    private val lea = "lea${System.nanoTime()}@example.org"

    @Before fun avant() {
        StandIns.demarrer()
        Hote.oublierSync()
        System.setProperty(Sync.PROP_ID_CLIENT, "client-essai"); System.setProperty(Sync.PROP_SECRET_CLIENT, "secret-essai")
        memoInstallation(null)
        app.getSharedPreferences("montv-appareil", 0).edit().putString(Parcours.K_INSTALLATION, "0").commit()
    }
    @After fun apres() {
        Sync.deconnecter(app); Profils.invalider()
        System.clearProperty(Sync.PROP_ID_CLIENT); System.clearProperty(Sync.PROP_SECRET_CLIENT)
    }

    /** Appareil relié au compte de Léa, code posé par l'écran du verrou, puis la porte de session. */
    private fun verrouDuProfil(): Activity {
        val code = Sync.demanderCode(app, Annulation.AUCUNE)
        StandIns.pageGoogle(code.codeUtilisateur, lea)
        assertTrue(Sync.attendre(app, code, Annulation.AUCUNE) is ResultatAttente.Autorise)
        val v = Hote.ouvrir(VerrouActivity::class.java, Intent().putExtra("mode", "creer")).get()
        assertTrue(Hote.textes(v).contains(s(v, R.string.verrou_phrase_nouveau_relie, 6)))
        repeat(2) { "482915".forEach { c -> v.onKeyDown(KeyEvent.KEYCODE_0 + (c - '0'), null) }; Hote.attendre(400) }
        assertTrue(Hote.attendre { v.isFinishing } && Verrou.protege(app, Profils.actifId(app)))
        Verrou.reverrouiller(app)
        return Hote.ouvrir(VerrouActivity::class.java, Intent().putExtra("porte", true)).get()
    }

    /** « Code oublié ? » puis « Se connecter » : le code affiché pour la page Google. */
    private fun demanderPreuve(v: Activity): String {
        Hote.clic(v, s(v, R.string.verrou_oublie)); Hote.clic(v, s(v, R.string.verrou_prouver))
        var code: String? = null
        assertTrue(Hote.attendre { code = Hote.textes(v).firstNotNullOfOrNull { Regex("[A-Z]{4}-[A-Z]{4}").find(it)?.value }; code != null })
        return code!!
    }

    @Test fun codeOublieRetireParLaPreuveDuCompteRelie() {
        val v = verrouDuProfil()
        StandIns.pageGoogle(demanderPreuve(v), lea)
        assertTrue(Hote.attendre(30_000) { v.isFinishing })
        assertEquals(Activity.RESULT_OK, shadowOf(v).resultCode)
        assertFalse(Verrou.protege(app, Profils.actifId(app)) || Verrou.requis(app))
    }

    @Test fun codeRefuseOuAutreCompteNeDeverrouillePas() {
        val v = verrouDuProfil()
        for ((email, action, erreur) in listOf(Triple(lea, "refuser", R.string.sync_msg_auth_refuse),
                Triple("tom${System.nanoTime()}@example.org", "autoriser", R.string.sync_msg_preuve_refusee))) {
            StandIns.pageGoogle(demanderPreuve(v), email, action)
            assertTrue(Hote.attendre(30_000) { Hote.textes(v).contains(s(v, erreur)) })
            Hote.clic(v, s(v, R.string.verrou_compris))
        }
        assertFalse(v.isFinishing)
        assertTrue(Verrou.recuperable(app, Profils.actifId(app)) && Verrou.requis(app))
    }

    /** Sans compte relié, l'ajout propose Google et un nouveau profil adulte s'ouvre sur la connexion. */
    @Test fun profilsProposentLaConnexionGoogle() {
        val p = Hote.ouvrir(ProfilsActivity::class.java, Intent().putExtra("mode", "choix").putExtra("tactile", true)).get()
        Hote.clic(p, s(p, R.string.profils_ajouter))
        Hote.clic(p, s(p, R.string.profils_ajout_google))
        assertEquals(SyncActivity::class.java.name, Hote.suivante()?.component?.className)
        Hote.clic(p, s(p, R.string.profils_ajout_adulte))
        Hote.vues(p.window.decorView).filterIsInstance<EditText>().single().setText("Marc")
        Hote.clic(p, s(p, R.string.profils_enregistrer))
        assertEquals(Profils.liste(app).single { it.nom == "Marc" }.id, Profils.actifId(app))
        assertEquals("connexion", Profils.ensuite(app))
    }
}
