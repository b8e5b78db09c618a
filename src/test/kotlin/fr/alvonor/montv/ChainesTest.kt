package fr.alvonor.montv

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import fr.alvonor.montv.NumerotationRegles.Candidat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

// Chaînes en direct : zap par numéro, menu « Chaînes », regroupement, verdicts, masquage et numéros.
@RunWith(RobolectricTestRunner::class)
class ChainesTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    companion object { @JvmStatic @BeforeClass fun serveurs() = StandIns.demarrer() }
    @After fun fin() = memoInstallation(null)

    /** Le catalogue de démonstration du stand-in IPTV, numéros du pays principal compris. */
    private fun catalogue() {
        Store.setMainCountry(app, "FR")
        Store.addSource(app, Cfg("xtream", "http://iptv.example", "demo", "demo2026", ""))
        var ok: Boolean? = null
        Catalog.load(app, null, force = true) { ok = it }
        Hote.jusqua { ok != null }
        assertTrue(ok == true)
        Hote.jusqua { Numerotation.aDesNumeros(app) }
        parcoursFini(app)
    }

    private fun cliquer(texte: String) {
        val vues = ArrayList<View>()
        fun par(v: View) { vues.add(v); if (v is ViewGroup) for (k in 0 until v.childCount) par(v.getChildAt(k)) }
        par(ShadowDialog.getLatestDialog().window!!.decorView)
        val v = vues.first { (it as? TextView)?.text?.toString()?.contains(texte) == true }
        generateSequence(v) { it.parent as? View }.first { it.isClickable }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun zapParNumeroOuvreLaChaine() {
        catalogue()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true).get()
        val tf1 = Catalog.live.first { it.title.contains("TF1") }
        val n = Numerotation.numeroDe(a, tf1)
        assertTrue(n > 0)
        while (shadowOf(a).nextStartedActivity != null) Unit
        fun touche(code: Int) { a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)); a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code)) }
        n.toString().forEach { touche(KeyEvent.KEYCODE_0 + (it - '0')) }
        touche(KeyEvent.KEYCODE_ENTER)
        var ouverte: String? = null
        Hote.jusqua { ouverte = ouverte ?: shadowOf(a).nextStartedActivity?.component?.className; ouverte != null }
        assertEquals(PlayerActivity::class.java.name, ouverte)
        assertEquals("LIVE:${tf1.id}", Queue.entries[Queue.index].key)
    }

    @Test
    fun menuChainesReglagesEtTestDesChaines() {
        catalogue()
        val a: Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Channels.menu(a) {}
        cliquer(s(a, R.string.chaines_masquer_mortes))
        cliquer(s(a, R.string.chaines_kiosque))
        assertTrue(Store.chHideDead(a) && Store.chKiosk(a))
        val tuiles = Channels.numerosTuilesOn(a)
        cliquer(s(a, R.string.chaines_numeros_tuiles))
        assertEquals(!tuiles, Channels.numerosTuilesOn(a))
        // Chaîne masquée depuis son menu dans le direct, puis réaffichée depuis le sous-menu.
        Hote.dialogue()?.dismiss()
        val direct = Hote.ouvrir(BrowseActivity::class.java, Intent().putExtra("kind", "LIVE")).get()
        Hote.jusqua { Hote.textes(direct).any { "TF1" in it } }
        Hote.clic(direct, "TF1", long = true)
        Hote.clic(direct, s(a, R.string.chaines_masquer))
        Hote.jusqua { Hote.textes(direct).none { "TF1" in it } }
        Channels.menu(a) {}
        cliquer(s(a, R.string.chaines_masquees, 1))
        // Le sous-menu compte les chaînes masquées, sans la ligne « Tout réafficher ».
        assertTrue(s(a, R.string.chaines_masquees, 1) in Hote.textes(a))
        cliquer("TF1")
        assertTrue(Store.chHidden(a).isEmpty())
        // Numérotation remise à zéro.
        Channels.menu(a) {}
        cliquer(s(a, R.string.chaines_reinit_numeros))
        assertFalse(Numerotation.aDesNumeros(a))
        // Test des chaînes contre le stand-in : chaque groupe reçoit un résultat.
        Channels.menu(a) {}
        cliquer(s(a, R.string.chaines_test))
        Hote.jusqua { Catalog.live.filter { it.title.contains("TF1") || it.title.contains("M6") }.all { Probe.get(a, it) != null } }
    }

    @Test
    fun versionsVerdictsMasquageEtNumeros() {
        catalogue()
        val cat = Catalog.live.first { it.title.contains("TF1") }.cat
        fun ch(id: String, t: String, tvg: String? = null) = Item(id, t, kind = Kind.LIVE, cat = cat, ext = tvg)
        val l = listOf(ch("a1", "Alpha SD"), ch("b", "Bravo", "Bravo US"), ch("a2", "Alpha FHD"),
            ch("c", "Charlie HD"), ch("a3", "Alpha HD (backup)"))
        // Versions d'une chaîne sous une clé, la meilleure en tête ; la douteuse (TVG d'un autre pays) en dernier.
        assertEquals(Channels.groupKey(l[0]), Channels.groupKey(l[4]))
        assertEquals(1, Channels.verdict(l[1]))
        val r = Channels.arrange(app, l, "t")
        assertEquals(listOf("a2", "c", "b"), r.map { it.id })
        assertEquals(listOf("a2", "a3", "a1"), r[0].alts.map { it.id })
        // Ordre posé à la main pour l'onglet (repris d'une sauvegarde) : il passe devant l'ordre d'origine.
        Store.p(app).edit().putString("chOrder|t|", "[\"${Channels.groupKey(l[3])}\"]").commit()
        assertEquals(listOf("c", "a2", "b"), Channels.arrange(app, l, "t").map { it.id })
        Store.clearChOrder(app)
        // Groupe caché : il sort de la liste.
        Store.addChHidden(app, Channels.groupKey(l[3]), "Charlie")
        assertEquals(listOf("a2", "b"), Channels.arrange(app, l, "t").map { it.id })
        // Numéros : officiel du titre gardé, pris → suite automatique après le plus grand officiel.
        assertEquals(12, Channels.channelNumber("12 - Alpha"))
        assertEquals(7, Channels.channelNumber("Bravo (7)"))
        assertNull(Channels.channelNumber("Charlie 2024"))
        val t = NumerotationRegles.completer(NumerotationRegles.Table.VIDE,
            listOf(Candidat("FR/a", "A", 1), Candidat("FR/b", "B", 6), Candidat("FR/c", "C", 0), Candidat("FR/d", "D", 6)),
            NumerotationRegles.debutAuto(6))
        assertEquals(listOf(1 to "FR/a", 6 to "FR/b", 7 to "FR/c", 8 to "FR/d"), t.entrees.map { it.numero to it.cle })
    }
}

/** Premier lancement fini (compte local, contenu et goûts faits, installation close) : l'accueil s'installe.
 *  La décision d'installation est gardée en mémoire par processus : [memoInstallation] la pose, puis l'oublie (null). */
internal fun memoInstallation(v: Boolean?) =
    Parcours::class.java.getDeclaredField("installationMemo").apply { isAccessible = true }.set(null, v)

internal fun parcoursFini(c: Context) {
    c.getSharedPreferences("montv-appareil", 0).edit().putString(Parcours.K_INSTALLATION, "0").commit()
    memoInstallation(false)
    if (Store.sources(c).isEmpty()) Store.addSource(c, Cfg("xtream", "http://iptv.example", "demo", "demo2026", ""))
    PremierInstallation.etape(c).passerSansCompte(false, false, false)
    Store.validerParcours(c, ParcoursMarqueurs.Quoi.CONTENU)
    Store.validerParcours(c, ParcoursMarqueurs.Quoi.GOUTS)
}
