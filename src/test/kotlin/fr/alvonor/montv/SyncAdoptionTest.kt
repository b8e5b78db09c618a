package fr.alvonor.montv

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.widget.EditText
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Suite de SynchroTest : le premier appareil devient la référence du compte ; un second (la même appli,
 * données effacées) relié au même compte Google retrouve ce profil, le récupère et en reçoit les données.
 */
@RunWith(RobolectricTestRunner::class)
class SyncAdoptionTest {
    private val app get() = Hote.app
    private val compte = "foyer${System.nanoTime()}@example.org" // un Drive neuf à chaque exécution

    @Before fun avant() {
        StandIns.demarrer()
        Hote.oublierSync()
        System.setProperty(Sync.PROP_ID_CLIENT, "client-essai"); System.setProperty(Sync.PROP_SECRET_CLIENT, "secret-essai")
        horsParcours()
    }
    @After fun apres() { Hote.oublierSync(); System.clearProperty(Sync.PROP_ID_CLIENT); System.clearProperty(Sync.PROP_SECRET_CLIENT) }

    private fun horsParcours() {
        memoInstallation(null)
        app.getSharedPreferences("montv-appareil", 0).edit().putString(Parcours.K_INSTALLATION, "0").commit()
    }

    /** L'appli comme tout juste installée : préférences, fichiers et mémoires effacés, profils remis en place. */
    private fun effacerDonnees() {
        File(app.dataDir, "shared_prefs").list()!!.forEach { app.getSharedPreferences(it.removeSuffix(".xml"), 0).edit().clear().commit() }
        listOf(app.filesDir, app.cacheDir, app.getExternalFilesDir(null)).forEach { it?.listFiles()?.forEach(File::deleteRecursively) }
        Hote.oublierSync(); Profils.invalider(); horsParcours()
        Profils.assurer(app)
    }

    /** Relie l'appareil par SyncActivity : la personne saisit le code sur la page Google et autorise. */
    private fun relier() = Hote.ouvrir(SyncActivity::class.java, Intent().putExtra("tactile", true)).also { ctl ->
        val a = ctl.get()
        Hote.clic(a, a.getString(R.string.sync_btn_connecter))
        val champ = SyncActivity::class.java.getDeclaredField("code").apply { isAccessible = true }
        assertTrue(Hote.attendre { champ.get(a) != null })
        val code = champ.get(a) as CodeAppareil
        StandIns.pageGoogle(code.codeUtilisateur, compte, adresse = code.adresse)
    }

    /** Premier appareil : un profil « Salon » avec sa liste et un favori, relié au compte et synchronisé (la liste
     *  chiffrée par [phrase] s'il y en a une), puis référence du compte ; rend l'id du profil. */
    private fun premierAppareil(phrase: String? = null): String {
        val salon = Profils.actifId(app)
        assertTrue(Profils.modifier(app, salon, "Salon", 2, false))
        Store.saveCfg(app, Cfg("xtream", "http://iptv.example", "demo", "demo2026", ""))
        Store.toggleFav(app, Item("dQw4w9WgXcQ", "La chanson", kind = Kind.YOUTUBE))
        val premier = relier()
        val a = premier.get()
        val continuer = a.getString(R.string.commun_continuer)
        assertTrue(Hote.attendre(60_000) { continuer in Hote.textes(a) }) // compte vide : rien à reprendre
        Hote.clic(a, continuer)
        assertTrue(Hote.attendre(30_000) { Sync.etat(app).dernierOkMs > 0 })
        phrase?.let { assertNull(Sync.chiffrerPhrase(app, it)) }
        // Il devient l'appareil de référence du compte, après deux confirmations.
        Hote.clic(a, a.getString(R.string.sync_ref_faire_titre))
        var avant: android.app.Dialog? = null
        repeat(2) { Hote.jusqua { Hote.dialogue().let { it != null && it !== avant } }; avant = Hote.dialogue()
            (avant as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        assertTrue(Hote.attendre(30_000) { a.getString(R.string.sync_ref_est_titre) in Hote.textes(a) })
        assertTrue(Sync.estReference(app))
        premier.pause().stop().destroy()
        return salon
    }

    @Test fun secondAppareilRecupereLeProfilDeReference() {
        val salon = premierAppareil()
        // Second appareil : données effacées, relié au même compte Google (même dossier Drive).
        effacerDonnees()
        assertTrue(Store.sources(app).isEmpty() && Profils.actifId(app) != salon)
        val second = relier()
        val b = second.get()
        // Le compte a déjà un profil : celui de référence est recommandé, on le récupère.
        val reco = b.getString(R.string.sync_liaison_reco_reference, "Salon", 30)
        assertTrue(Hote.attendre(60_000) { reco in Hote.textes(b) })
        Hote.clic(b, b.getString(R.string.sync_btn_recuperer_profil))
        assertTrue(Hote.attendre(30_000) { Profils.actifId(app) == salon && Store.sources(app).isNotEmpty() })
        // Le profil, sa liste et son favori sont là ; l'appli se relance pour charger la liste reçue.
        assertEquals("Salon", Profils.actif(app)!!.nom)
        assertEquals("demo", Store.sources(app).single().user)
        assertTrue(Hote.attendre { generateSequence { Hote.suivante() }.any { it.component?.className == RelanceActivity::class.java.name } })
        assertTrue(Store.favs(app).any { it.id == "dQw4w9WgXcQ" && it.title == "La chanson" })
        assertFalse(Sync.estReference(app)) // la référence reste le premier appareil
    }

    @Test fun adoptionParLAssistantRelanceDepuisLApplication() {
        val salon = premierAppareil()
        effacerDonnees()
        val second = relier()
        val b = second.get()
        assertTrue(Hote.attendre(60_000) { b.getString(R.string.sync_btn_recuperer_profil) in Hote.textes(b) })
        second.pause().stop().destroy() // l'assistant n'a pas SyncActivity au premier plan
        // L'assistant (PremierAiguillage.lancerReprise) adopte la référence avec le contexte de l'application.
        assertNull(Sync.demarrerAdoption(app, salon))
        assertNull(Sync.adopterReference(app, salon))
        assertEquals(salon, Profils.actifId(app))
        assertTrue(Hote.attendre { generateSequence { Hote.suivante() }.any {
            it.component?.className == RelanceActivity::class.java.name && it.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0 } })
    }

    @Test fun secondAppareilSAligneSurLaReferenceEtLitLaListeAvecLaPhrase() {
        val phrase = "le chat dort au soleil"
        val salon = premierAppareil(phrase)
        effacerDonnees()
        val second = relier()
        val b = second.get()
        assertTrue(Hote.attendre(60_000) { b.getString(R.string.sync_liaison_reco_reference, "Salon", 30) in Hote.textes(b) })
        second.pause().stop().destroy()
        // Comme l'assistant quand le profil vierge n'est pas publié : la connexion validée, le passage de réception
        // aligne l'appareil sur le profil de référence ; le sien reste récupérable.
        val moi = Profils.actifId(app)
        Sync.confirmer(app)
        assertTrue(Sync.synchroniser(app, "reception").ok)
        assertEquals(salon, Profils.actifId(app))
        assertEquals(moi to "aligne", Sync.ancienProfil(app)!!.let { it.first.id to it.second })
        // La liste du compte est chiffrée : la phrase, fausse puis juste, depuis « Compte et synchronisation ».
        val s = Hote.ouvrir(SyncActivity::class.java).get()
        fun saisir(essai: String) {
            assertTrue(Hote.attendre(30_000) { Sync.etat(app).let { !it.enCours && !it.aEnvoyer } }) // rien ne repose la note entre-temps
            Hote.clic(s, s.getString(R.string.sync_phrase_requise_titre))
            Hote.vues(Hote.dialogue()!!.window!!.decorView).filterIsInstance<EditText>().single().setText(essai)
            (Hote.dialogue() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        saisir("une mauvaise phrase")
        assertTrue(Hote.attendre(30_000) { s.getString(R.string.sync_msg_phrase_fausse) in Hote.textes(s) })
        saisir(phrase)
        assertTrue(Hote.attendre(30_000) { Store.sources(app).isNotEmpty() })
        assertEquals("demo", Store.sources(app).single().user)
    }
}
