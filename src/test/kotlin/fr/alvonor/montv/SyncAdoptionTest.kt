package fr.alvonor.montv

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import java.io.File
import java.lang.reflect.Modifier
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Job 44, suite : le premier appareil devient la référence du compte ; un second (la même appli,
 * données effacées) relié au même compte Google retrouve ce profil, le récupère et en reçoit les données.
 */
@RunWith(RobolectricTestRunner::class)
class SyncAdoptionTest {
    private val app get() = Hote.app
    private val compte = "foyer${System.nanoTime()}@example.org" // un Drive neuf à chaque exécution

    @Before fun avant() {
        StandIns.demarrer()
        System.setProperty(Sync.PROP_ID_CLIENT, "client-essai"); System.setProperty(Sync.PROP_SECRET_CLIENT, "secret-essai")
        horsParcours()
    }
    @After fun apres() { oublierSync(); System.clearProperty(Sync.PROP_ID_CLIENT); System.clearProperty(Sync.PROP_SECRET_CLIENT) }

    private fun horsParcours() {
        memoInstallation(null)
        app.getSharedPreferences("montv-appareil", 0).edit().putString(Parcours.K_INSTALLATION, "0").commit()
    }

    /** Ce que l'objet Sync garde pour le processus (session, Drive, horloge, découverte, cadence, journal, veille et envoi en attente). */
    private fun oublierSync() {
        Thread.getAllStackTraces().filterValues { p -> p.any { it.methodName.contains(Regex("planifierEnvoi|veilleDemarrer")) } }
            .keys.forEach(Thread::interrupt)
        for (f in Sync::class.java.declaredFields) { f.isAccessible = true; val v = f.get(null)
            if (!Modifier.isFinal(f.modifiers)) f.set(null, if (f.type == java.lang.Boolean.TYPE) false else null)
            else if (v is MutableCollection<*>) v.clear()
            else if (v is LimiteEnvoi) for (g in LimiteEnvoi::class.java.declaredFields) if (!Modifier.isStatic(g.modifiers)) {
                g.isAccessible = true; g.set(v, g.get(LimiteEnvoi())) }
        }
    }

    /** L'appli comme tout juste installée : préférences, fichiers et mémoires effacés, profils remis en place. */
    private fun effacerDonnees() {
        File(app.dataDir, "shared_prefs").list()!!.forEach { app.getSharedPreferences(it.removeSuffix(".xml"), 0).edit().clear().commit() }
        listOf(app.filesDir, app.cacheDir, app.getExternalFilesDir(null)).forEach { it?.listFiles()?.forEach(File::deleteRecursively) }
        oublierSync(); Profils.invalider(); horsParcours()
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

    @Test fun secondAppareilRecupereLeProfilDeReference() {
        // Premier appareil : un profil « Salon » avec sa liste et un favori, relié au compte et synchronisé.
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
        // Il devient l'appareil de référence du compte, après deux confirmations.
        Hote.clic(a, a.getString(R.string.sync_ref_faire_titre))
        var avant: android.app.Dialog? = null
        repeat(2) { Hote.jusqua { Hote.dialogue().let { it != null && it !== avant } }; avant = Hote.dialogue()
            (avant as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        assertTrue(Hote.attendre(30_000) { a.getString(R.string.sync_etat_reference_ok) in Hote.textes(a) })
        assertTrue(Sync.estReference(app))
        assertTrue(a.getString(R.string.sync_ref_est_titre) in Hote.textes(a))
        premier.pause().stop().destroy()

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
}
