package fr.alvonor.montv

import android.app.Activity
import android.content.Intent
import android.view.View

/** Barre de navigation entre les sections de l'app (accueil, direct, films, séries, favoris, applis). */
object Nav {
    /** La barre, l'onglet [current] sélectionné ; choisir un autre onglet ouvre sa section. */
    fun bar(a: Activity, current: String): View {
        val tabs = listOf(
            Tab("HOME", s(a, R.string.nav_accueil)),
            Tab("LIVE", s(a, R.string.nav_direct)),
            Tab("VOD", s(a, R.string.ecran_titre_films)),
            Tab("SERIES", s(a, R.string.ecran_titre_series)),
            Tab("FAV", s(a, R.string.accueil_rangee_favoris)),
            Tab("APPS", s(a, R.string.apps_titre)),
        )
        return TabRow(a, tabs, current) { t ->
            if (t.key == current) return@TabRow
            val i = when (t.key) {
                "HOME" -> Intent().setClassName(a, "fr.alvonor.montv.MainActivity")
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                "APPS" -> Intent().setClassName(a, "fr.alvonor.montv.AppsActivity")
                else -> Intent().setClassName(a, "fr.alvonor.montv.BrowseActivity").putExtra("kind", t.key)
            }
            a.startActivity(i)
        }.view
    }
}
