package fr.alvonor.montv

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.provider.Settings
import android.view.KeyEvent
import android.widget.ImageView
import android.widget.TextView
import fr.alvonor.montv.Hote.app
import fr.alvonor.montv.Hote.suivante
import fr.alvonor.montv.Hote.textes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowProcess

// L'accueil, le relais d'accueil, la relance, le panneau rapide,
// le premier lancement et les applis.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "fr-w960dp-h540dp-land-television-mdpi")
class AccueilTest {
    private fun source() = Hote.ouvrir(SetupActivity::class.java, Intent()
        .putExtra("server", "http://iptv.example").putExtra("user", "demo").putExtra("pass", "demo2026"))

    // « Pour vous » manque : Profil.portrait (Profil.kt:749) lève sur des clés dont le préfixe est un
    // littéral vidé ; les autres rangées restent.
    @Test
    fun lAccueilMontreLesRangeesDeLaSource() {
        StandIns.demarrer()
        Hote.tele()
        source()
        assertEquals(MainActivity::class.java.name, suivante()?.component?.className)
        Store.validerParcours(app, ParcoursMarqueurs.Quoi.CONTENU_LOCAL)
        Store.validerParcours(app, ParcoursMarqueurs.Quoi.GOUTS)
        val main = Hote.ouvrir(MainActivity::class.java).get()
        Hote.dialogue()?.dismiss()
        assertTrue(Hote.attendre { s(main, R.string.accueil_rangee_direct) in textes(main) })
        // Une chaîne masquée (comme depuis la grille du direct) quitte aussi la rangée « En direct ».
        val masquee = Catalog.live.first { it.title in textes(main) }
        Store.addChHidden(app, Channels.groupKey(masquee).ifEmpty { masquee.id }, masquee.title)
        val apres = Hote.ouvrir(MainActivity::class.java).get()
        Hote.dialogue()?.dismiss()
        assertTrue(Hote.attendre { s(apres, R.string.accueil_rangee_direct) in textes(apres) })
        assertFalse(masquee.title in textes(apres))
    }

    /**
     * Liste refusée, contenu quitté par Retour : l'accueil ouvre « liste impossible », qui mène à la source.
     * (Un autre compte que « demo » : l'instantané d'un test précédent servirait, la clé n'ayant pas le mot de passe.)
     */
    @Test
    fun uneListeRefuseeMeneALaListeImpossiblePuisASaSource() {
        StandIns.demarrer()
        Hote.tele()
        Hote.ouvrir(SetupActivity::class.java, Intent()
            .putExtra("server", "http://iptv.example").putExtra("user", "essai").putExtra("pass", "demo2025"))
        val main = Hote.ouvrir(MainActivity::class.java)
        PremierAiguillage.surResultat(main.get(), PremierAiguillage.REQ_CONTENU, Activity.RESULT_CANCELED)
        main.pause().resume()
        var ecran: Intent? = null
        Hote.jusqua { ecran = generateSequence { suivante() }.firstOrNull { it.getStringExtra("pl.id") == "LISTE_IMPOSSIBLE" }; ecran != null }
        val li = Hote.ouvrir(PremierLancementActivity::class.java, ecran!!).get()
        Hote.vues(li.window.decorView).first { it.tag == PremierEcrans.Action.MODIFIER_LISTE }.performClick()
        val setup = generateSequence { suivante() }.first { it.component?.className == SetupActivity::class.java.name }
        assertEquals(0, setup.getIntExtra("edit", -1))
    }

    @Test
    fun leRelaisSuitLeModeDAccueil() {
        Hote.tele()
        val p = Hote.ouvrir(HomeProxyActivity::class.java).get()
        val i = suivante()!!
        assertEquals(MainActivity::class.java.name, i.component?.className)
        assertTrue(i.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0 && p.isFinishing)
        HomeMode.setMode(app, HomeMode.GOOGLE)
        Hote.ouvrir(HomeProxyActivity::class.java)
        assertEquals("com.google.android.apps.tv.launcherx", suivante()?.component?.packageName)
    }

    @Test
    fun laRelanceTueLAncienProcessusPuisRouvreLAccueil() {
        val r = Hote.ouvrir(RelanceActivity::class.java, Intent().putExtra(RelanceActivity.EXTRA_PID, 4242)).get()
        Hote.attendre { r.isFinishing }
        assertTrue(ShadowProcess.wasKilled(4242))
        val i = suivante()!!
        assertEquals(MainActivity::class.java.name, i.component?.className)
        assertTrue(i.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    @Test
    fun laToucheMenuOuvreLePanneauRapide() {
        Hote.tele()
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false) // la télécommande : un focus se pose dès l'ouverture
        PremierAiguillage.listeReportee(app)
        val main = Hote.ouvrir(MainActivity::class.java).get()
        Hote.dialogue()?.dismiss()
        // La première touche MENU ouvre le panneau (le focus n'est pas resté sur le conteneur des onglets).
        fun menu() { for (a in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) main.window.decorView.dispatchKeyEvent(KeyEvent(a, KeyEvent.KEYCODE_MENU)) }
        menu()
        assertTrue(textes(main).containsAll(listOf("Wi-Fi", "Bluetooth", s(main, R.string.menu_tuile_audio))))
        assertFalse(s(main, R.string.alim_eteindre_bouton) in textes(main))
        Hote.clic(main, "Wi-Fi")
        assertEquals(Settings.ACTION_WIFI_SETTINGS, suivante()?.action)
        menu()
        Hote.clic(main, s(main, R.string.menu_tuile_affichage))
        assertEquals(Settings.ACTION_DISPLAY_SETTINGS, suivante()?.action)
        // Les sources (changer, ajouter), le contenu, le compte et les profils ouvrent leurs écrans.
        val ecrans = listOf(R.string.setup_titre, R.string.setup_titre_ajout, R.string.content_titre,
            R.string.sync_titre_compte, R.string.profils_gerer_titre).map { Hote.clic(main, "⚙"); Hote.clic(main, s(main, it)); suivante()!! }
        assertEquals(listOf(SetupActivity::class.java, SetupActivity::class.java, ContentActivity::class.java,
            SyncActivity::class.java, ProfilsActivity::class.java).map { it.name }, ecrans.map { it.component?.className })
        assertTrue(ecrans[0].getIntExtra("edit", -1) == 0 && ecrans[1].getBooleanExtra("add", false) && ecrans[2].hasExtra("kind"))
        // Démarrage automatique ; appli système qui peut redémarrer : l'entrée demande confirmation.
        Hote.clic(main, "⚙")
        Hote.clic(main, s(main, R.string.accueil_reg_demarrage_boot))
        assertFalse(DemarrageAuto.bootActif(app))
        Hote.dialogue()?.dismiss()
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_SYSTEM
        shadowOf(app).grantPermissions(AlimentationRegles.PERM_REBOOT)
        Hote.clic(main, "⚙")
        Hote.clic(main, s(main, R.string.alim_redemarrer_bouton))
        assertTrue(s(main, R.string.alim_redemarrer_confirm_titre) in textes(main))
    }

    @Test
    fun lesApplisSeLancentSeMasquentEtSeReaffichent() {
        val jeu = ComponentName("com.tiers.jeu", "com.tiers.jeu.Jeu")
        Hote.appliTv(jeu, "Jeu")
        // Une appli à bannière (des ressources du framework) : sa tuile montre la bannière, son nom reste sa description.
        Hote.appliTv(ComponentName("com.tiers.radio", "com.tiers.radio.Radio"), "Radio", android.R.drawable.ic_media_play)
        val a = Hote.ouvrir(AppsActivity::class.java).get()
        val tuile = Hote.vues(a.window.decorView).single { it.contentDescription == "Radio" }
        assertTrue(Hote.vues(tuile).none { it is TextView } && Hote.vues(tuile).any { (it as? ImageView)?.drawable != null })
        Hote.clic(a, "Jeu")
        assertEquals(jeu.packageName, suivante()?.component?.packageName)
        Hote.clic(a, "Jeu", long = true)
        Hote.clic(a, s(a, R.string.apps_menu_infos))
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, suivante()?.action)
        Hote.clic(a, "Jeu", long = true)
        Hote.clic(a, s(a, R.string.apps_menu_masquer))
        assertTrue(jeu.packageName in Store.hiddenApps(app))
        assertFalse("Jeu" in textes(a))
        Hote.clic(a, s(a, R.string.apps_btn_masquees_n, Store.hiddenApps(app).size))
        Hote.clic(a, "Jeu", long = true)
        Hote.clic(a, s(a, R.string.apps_menu_reafficher))
        assertFalse(jeu.packageName in Store.hiddenApps(app))
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "fr-w960dp-h540dp-land-television-mdpi")
class PremierLancementTest {
    private fun bouton(a: Activity, action: PremierEcrans.Action) {
        Hote.vues(a.window.decorView).first { it.tag == action }.performClick(); Hote.attendre(300)
    }

    @Test
    fun leParcoursVaDuCompteALaListePuisAuContenu() {
        StandIns.demarrer()
        System.setProperty(Sync.PROP_ID_CLIENT, "client-essai")
        try {
            val main = Hote.ouvrir(MainActivity::class.java)
            val compte = suivante()!!
            assertEquals("COMPTE", compte.getStringExtra("pl.id"))
            bouton(Hote.ouvrir(PremierLancementActivity::class.java, compte).get(), PremierEcrans.Action.PASSER_SANS_COMPTE_GOOGLE)
            val avert = suivante()!!
            assertEquals("AVERTISSEMENT", avert.getStringExtra("pl.id"))
            bouton(Hote.ouvrir(PremierLancementActivity::class.java, avert).get(), PremierEcrans.Action.PASSER_SANS_COMPTE)
            assertEquals(MainActivity::class.java.name, suivante()?.component?.className)
            assertEquals(PremierLancement.COMPTE_LOCAL, PremierAiguillage.compte(app))
            main.pause().resume()
            val liste = suivante()!!
            assertEquals(SetupActivity::class.java.name, liste.component?.className)
            val setup = Hote.ouvrir(SetupActivity::class.java, liste).get()
            val champs = Hote.vues(setup.window.decorView).filterIsInstance<android.widget.EditText>()
            listOf("http://iptv.example", "demo", "demo2026").forEachIndexed { k, t -> champs[k].setText(t) }
            Hote.clic(setup, s(setup, R.string.setup_enregistrer))
            assertEquals("demo", Store.cfg(app)?.user)
            assertEquals(MainActivity::class.java.name, suivante()?.component?.className)
            // Le choix du profil peut passer d'abord (une fois par processus) ; puis l'écran du contenu.
            main.pause().resume(); main.pause().resume()
            val contenu = generateSequence { shadowOf(main.get()).nextStartedActivityForResult }
                .first { it.requestCode == PremierAiguillage.REQ_CONTENU }
            assertEquals(ContentActivity::class.java.name, contenu.intent.component?.className)
        } finally { System.clearProperty(Sync.PROP_ID_CLIENT) }
    }

    /** Langue changée pendant qu'un écran du parcours est devant : seule l'instance recréée de l'accueil ouvre l'écran suivant. */
    @Test
    fun uneLangueChangeeOuvreLEcranSuivantUneFois() {
        Hote.tele()
        val main = Hote.ouvrir(MainActivity::class.java)
        while (suivante() != null) Unit
        main.pause().stop()
        Langues.changer()
        main.restart().resume()
        Hote.attendre(300)
        assertEquals(1, generateSequence { suivante() }.count())
    }

    /** L'étape du compte sur une télé, avec son code puis refusée : des phrases, aucune clé. */
    @Test
    fun lEtapeDuCompteSeLitJusquAuRefus() {
        StandIns.demarrer()
        Hote.tele()
        System.setProperty(Sync.PROP_ID_CLIENT, "client-essai"); System.setProperty(Sync.PROP_SECRET_CLIENT, "secret-essai")
        try {
            Hote.ouvrir(MainActivity::class.java)
            val a = Hote.ouvrir(PremierLancementActivity::class.java, suivante()!!).get()
            fun sansCle() = textes(a).none { Regex("[a-z]+(_[a-z0-9]+)+").matches(it) }
            assertTrue(textes(a).toString(), s(a, R.string.premier_compte_titre) in textes(a) && sansCle())
            bouton(a, PremierEcrans.Action.CONNECTER_GOOGLE)
            var code: String? = null
            Hote.jusqua { code = textes(a).firstNotNullOfOrNull { Regex("[A-Z]{4}-[A-Z]{4}").find(it)?.value }; code != null }
            assertTrue(textes(a).toString(), s(a, R.string.premier_compte_tv_avant_code) in textes(a) && sansCle())
            StandIns.pageGoogle(code!!, "lea${System.nanoTime()}@example.org", "refuser")
            Hote.jusqua { s(a, R.string.premier_compte_refus) in textes(a) }
            assertTrue(textes(a).toString(), sansCle())
            // Les codes de Drive renvoient au texte de leur genre.
            assertEquals(s(a, R.string.sync_msg_drive_reseau), Sync.messageTexte(a, "drive-liste-reseau"))
        } finally { System.clearProperty(Sync.PROP_ID_CLIENT); System.clearProperty(Sync.PROP_SECRET_CLIENT) }
    }

    @Test
    fun lAiguillageProposeLAccueilTvPuisLeContenuEtLesGouts() {
        Hote.tele()
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        Store.saveCfg(app, Cfg("xtream", "http://iptv.example", "demo", "demo2026", ""))
        PremierInstallation.stockage(app).commit(mapOf(PremierLancement.K_LONG to "1"))
        // Sur une télé, un long parcours propose d'abord MonTV comme accueil, une seule fois.
        assertFalse(PremierAiguillage.aiguiller(a))
        assertTrue(PremierAiguillage.aiguiller(a))
        val contenu = shadowOf(a).nextStartedActivityForResult
        assertEquals(PremierAiguillage.REQ_CONTENU, contenu.requestCode)
        assertTrue(contenu.intent.getBooleanExtra("onboarding", false))
        assertTrue(PremierAiguillage.surResultat(a, PremierAiguillage.REQ_CONTENU, Activity.RESULT_OK))
        assertTrue(PremierAiguillage.aiguiller(a))
        val gouts = shadowOf(a).nextStartedActivityForResult
        assertEquals(TasteActivity::class.java.name, gouts.intent.component?.className)
        assertEquals(PremierAiguillage.REQ_GOUTS, gouts.requestCode)
        // Goûts passés : le parcours est fini, l'accueil s'installe.
        assertTrue(PremierAiguillage.surResultat(a, PremierAiguillage.REQ_GOUTS, Activity.RESULT_CANCELED))
        assertFalse(PremierAiguillage.aiguiller(a))
        assertFalse(PremierAiguillage.surResultat(a, 5151, Activity.RESULT_OK))
    }
}
