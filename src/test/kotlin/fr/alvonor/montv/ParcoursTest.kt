package fr.alvonor.montv

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import fr.alvonor.montv.Hote.app
import fr.alvonor.montv.Hote.suivante
import fr.alvonor.montv.Hote.textes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.videolan.libvlc.util.VLCVideoLayout
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// Parcours des sections et menu d'un titre contre le stand-in IPTV,
// puis l'ordre des rangées et des catégories.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "fr-w960dp-h540dp-land-television-mdpi", shadows = [Hote.Focus::class])
class ParcoursTest {
    private fun catalogue() {
        StandIns.demarrer()
        Store.saveCfg(app, Cfg("xtream", "http://iptv.example", "demo", "demo2026", ""))
        Catalog.ready = false
        var fini = false
        Catalog.load(app, null) { fini = true }
        assertTrue(Hote.attendre { fini })
    }

    private fun ecran(vararg x: Pair<String, String>) = Hote.ouvrir(BrowseActivity::class.java,
        Intent().apply { x.forEach { putExtra(it.first, it.second) } }).get().also { Hote.attendre(800) }

    /** Les affiches posées (grille ou rangées) et leur vue. */
    private fun affiches(a: Activity): List<Pair<Item, View?>> =
        Hote.vues(a.window.decorView).filterIsInstance<RecyclerView>().flatMap { rv ->
            (rv.adapter as? PosterAdapter)?.items.orEmpty().mapIndexed { i, it -> it to rv.findViewHolderForAdapterPosition(i)?.itemView }
        }

    private fun choisir(a: Activity, rang: Int) {
        val l = (Hote.dialogue() as AlertDialog).listView
        l.performItemClick(l.getChildAt(rang), rang, 0); Hote.attendre(800)
    }

    @Test
    fun chaqueSectionSeParcourtParCategorieEtRecherche() {
        catalogue()
        for (k in listOf(Kind.LIVE, Kind.SERIES)) assertTrue(k.name, affiches(ecran("kind" to k.name)).any { it.first.kind == k })
        // Aperçu muet de la chaîne focalisée, posé sur sa tuile.
        val direct = ecran("kind" to "LIVE")
        affiches(direct).first { it.first.title == "France 2 HD" }.second!!.requestFocus()
        assertTrue(Hote.attendre { Hote.vues(direct.window.decorView).any { it is VLCVideoLayout } })
        val films = ecran("kind" to "VOD")
        assertTrue(affiches(films).isNotEmpty())
        // Catégories : la dernière proposée, puis « toutes ».
        Hote.clic(films, films.catDefault())
        choisir(films, 4)
        val cat = films.catId!!
        assertTrue(affiches(films).isNotEmpty() && affiches(films).all { it.first.cat == cat })
        Hote.clic(films, films.catBtn.text.toString())
        choisir(films, 0)
        assertNull(films.catId)
        // Recherche (un film trouvé au titre de l'une de ses versions), et recherche sans résultat.
        assertTrue(affiches(ecran("kind" to "VOD", "q" to "phare")).any { f -> f.first.alts.any { it.title == "Le Dernier Phare (2021)" } })
        val vide = ecran("kind" to "VOD", "q" to "zzz")
        assertTrue(affiches(vide).isEmpty() && s(vide, R.string.browse_aucun_resultat, "zzz") in textes(vide))
        // Favoris : deux titres, par l'onglet de la barre.
        Store.toggleFav(app, Catalog.vod.first { it.cat == "10" })
        Store.toggleFav(app, Catalog.series.first())
        Hote.clic(films, s(films, R.string.accueil_rangee_favoris))
        val fav = suivante()!!
        assertEquals("FAV", fav.getStringExtra("kind"))
        assertEquals(Store.favs(app).map { it.id }, affiches(Hote.ouvrir(BrowseActivity::class.java, fav).get().also { Hote.attendre(800) }).map { it.first.id })
        // Catégorie verrouillée (adultes) : bouton de déverrouillage, puis code parental.
        Store.setPin(app, "1234")
        val verrou = ecran("kind" to "SERIES")
        Hote.clic(verrou, s(verrou, R.string.browse_deverrouiller))
        Hote.vues(Hote.dialogue()!!.window!!.decorView).filterIsInstance<android.widget.EditText>().first().setText("1234")
        Hote.clic(verrou, s(verrou, R.string.commun_valider))
        Hote.attendre(800)
        assertFalse(s(verrou, R.string.browse_deverrouiller) in textes(verrou).joinToString())
    }

    @Test
    fun leMenuDUnTitreDonneInfosVersionsDejaVuEtRetraitDeReprendre() {
        catalogue()
        val films = ecran("kind" to "VOD")
        val (film, vue) = affiches(films).first { it.first.alts.size > 1 }
        val cle = "VOD:${film.id}"
        fun menu(entree: String) { vue!!.performLongClick(); Hote.attendre(200); Hote.clic(films, entree) }
        menu(s(films, R.string.actions_menu_infos))
        assertEquals(DetailActivity::class.java.name, suivante()?.component?.className)
        menu(s(films, R.string.actions_version_titre, film.alts.size))
        assertTrue(textes(films).size > film.alts.size)
        Hote.dialogue()?.dismiss()
        menu(s(films, R.string.actions_menu_deja_vu))
        assertTrue(Catalog.seenCheck(app)(film))
        // Commencé : « Reprendre » le propose, et on l'en retire.
        Store.saveProgress(app, Hist(cle, film.title, null, "http://iptv.example/movie/demo/demo2026/${film.id}.mkv",
            3_000_000, 6_000_000, Kind.VOD, film.cat, null, System.currentTimeMillis()))
        menu(s(films, R.string.actions_menu_retirer_reprendre))
        assertTrue(cle in Store.resumeHidden(app))
    }

    @Test
    fun lesRangeesEtLesCategoriesVontDuDernierAjoutAuPlusAncien() {
        fun f(id: String, cat: String, ajout: Long) = Item(id, id, null, Kind.VOD, cat = cat, added = ajout)
        val parCat = listOf(f("a", "1", 5), f("b", "1", 9), f("c", "2", 7), f("d", "3", 1)).groupBy { it.cat!! }
        assertEquals(listOf("1", "2", "3"), parCat.keys.sortedWith(CategoryRowsOrder(parCat)))
        assertEquals(listOf("1", "2", "3"), parCat.keys.sortedWith(CatChoicesOrder(parCat)))
        assertEquals(listOf("b", "a"), parCat.getValue("1").sortedWith(CategoryRowsNewestFirst2()).map { it.id })
        assertEquals(listOf("b", "a"), parCat.getValue("1").sortedWith(CategoryRowsNewestFirst3()).map { it.id })
    }
}
