package fr.alvonor.montv

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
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
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Le choix du contenu (ContentActivity) sur le catalogue du fournisseur IPTV de
 * démonstration (stubs/servers/iptv.py) ; puis les règles de Regions sur lesquelles il repose.
 */
@RunWith(RobolectricTestRunner::class)
class ContentTest {
    private val c: Context = RuntimeEnvironment.getApplication()

    @Before fun source() {
        StandIns.demarrer()
        Store.saveCfg(c, Cfg("xtream", "http://iptv.example", "demo", "demo2026", ""))
    }

    private fun catalogue() {
        var ok: Boolean? = null
        Catalog.load(c, null) { ok = it }
        Hote.jusqua { ok != null }
        assertEquals(true, ok)
    }

    /** Les textes à l'écran, la liste posée sur un grand écran. */
    private fun textes(a: Activity): List<TextView> {
        val d = a.window.decorView
        d.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        d.layout(0, 0, 1920, 4000)
        val out = ArrayList<TextView>()
        fun tous(v: View) {
            if (v is TextView && v.visibility == View.VISIBLE) out += v
            if (v is ViewGroup) for (i in 0 until v.childCount) tous(v.getChildAt(i))
        }
        tous(d)
        return out
    }

    /** Le bouton de ce nom, ou la ligne qui le porte (pas le résumé, qui commence aussi par le pays). */
    private fun vue(a: Activity, nom: String) = textes(a).first { it.text == nom || it.text.contains(" $nom ") }

    /** Au premier lancement, sans catalogue : l'écran le charge lui-même. */
    @Test fun leChoixDuContenuParLEcran() {
        Catalog.ready = false
        val a = Robolectric.buildActivity(ContentActivity::class.java, Intent(c, ContentActivity::class.java)
            .putExtra("onboarding", true).putExtra("kind", "LIVE")).setup().get()
        Hote.jusqua { Catalog.ready && a.rows.isNotEmpty() }
        val france = vue(a, "France")
        assertTrue(france.text.contains("3 / 3"))
        // L'interrupteur de la France l'éteint : ses catégories ne sont plus montrées, le résumé suit.
        (france.parent as ViewGroup).getChildAt(2).performClick()
        Hote.jusqua { vue(a, "France").text.contains("0 / 3") }
        assertFalse(Regions.liveOn(c, "FR"))
        Hote.jusqua { textes(a).any { it.text == Regions.summary(c, Kind.LIVE) } }
        // Dépliée d'emblée (le pays principal d'un téléviseur français), une catégorie se verrouille par le code parental.
        Store.setPin(c, "1234"); Store.unlock(c)
        val cat = (a.rows.first { it is ContentActivity.CatRow } as ContentActivity.CatRow).c
        (vue(a, cat.name).parent as ViewGroup).getChildAt(1).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        Store.relock(c)
        assertTrue(Catalog.isProtected(c, Catalog.live.first { it.cat == cat.id }))
        vue(a, "Terminé").performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertTrue(a.isFinishing)
    }

    @Test fun paysLanguesCategoriesEtResume() {
        catalogue()
        val groupes = Regions.groups(Kind.LIVE)
        val fr = groupes.first { it.key == "FR" }
        val be = groupes.first { it.key == "BE" }
        // Un téléviseur français retient la France par défaut ; « Tous les pays » les montre tous.
        assertEquals("France · 3 catégories", Regions.summary(c, Kind.LIVE))
        Regions.setLiveAll(c, true)
        assertEquals("Tous les pays · 6 catégories", Regions.summary(c, Kind.LIVE))
        // Éteindre un pays quand tout est montré garde tous les autres.
        Regions.setLiveOn(c, "FR", false)
        assertFalse(Regions.liveOn(c, "FR") || Regions.catOn(c, fr.cats[0]))
        assertTrue(Regions.liveOn(c, "BE"))
        // Une catégorie d'un pays refusé se montre à la main, et le perd quand le pays est refusé à nouveau.
        Regions.setCatOn(c, fr.cats[0], true)
        assertTrue(Regions.catOn(c, fr.cats[0]) && Regions.groupShown(c, fr))
        Regions.setLiveOn(c, "FR", false)
        assertFalse(Regions.groupShown(c, fr))
        // Une catégorie d'un pays retenu se cache.
        Regions.setCatOn(c, be.cats[0], false)
        assertFalse(Regions.catOn(c, be.cats[0]))
        assertEquals(groupes.filter { it !== fr && it !== be }.joinToString(", ") { it.nom(c) } + " · 2 catégories",
            Regions.summary(c, Kind.LIVE))
        // Aucun pays : le choix vide reste un choix.
        groupes.forEach { Regions.setLiveOn(c, it.key, false) }
        assertEquals("Aucun pays · 0 catégorie", Regions.summary(c, Kind.LIVE))
        // Les langues : la dernière ne s'éteint pas.
        val langues = Regions.groups(Kind.VOD).filter { it.key != Regions.NO_LANG }
        assertTrue(langues.size > 1)
        langues.dropLast(1).forEach { assertTrue(Regions.setLangOn(c, it, false)) }
        assertFalse(Regions.setLangOn(c, langues.last(), false))
        assertTrue(Regions.langOn(c, langues.last()) && !Regions.langOn(c, langues[0]))
    }
}
