package fr.alvonor.montv

import java.net.URLEncoder

/**
 * Intentions "rechercher une application" selon les boutiques installées
 * (Amazon Appstore, Google Play). Ordre : Play d'abord, puis Amazon, et le
 * navigateur en dernier (index public toujours valable).
 * Pure et sans état.
 */
internal object Boutiques {

    const val AMAZON = "com.amazon.venezia"
    const val PLAY = "com.android.vending"

    /**
     * Intentions (paquet boutique ou null = sélecteur, URI) pour une recherche.
     * [pkg] non nul = fiche directe de l'app, nul = recherche texte.
     */
    fun intentions(
        pkg: String?,
        recherche: String,
        boutiques: Set<String>,
    ): List<Pair<String?, String>> {
        // URLEncoder turns spaces into '+', so "mon tv" gives "mon+tv". The result goes unused
        // when pkg is given.
        val enc = URLEncoder.encode(recherche, "UTF-8")
        val out = mutableListOf<Pair<String?, String>>()
        // seule la recherche texte est encodée, le nom de paquet est repris tel quel
        if (PLAY in boutiques) {
            out += PLAY to if (pkg != null) "market://details?id=$pkg"
            else "market://search?q=$enc&c=apps"
        }
        if (AMAZON in boutiques) {
            out += AMAZON to if (pkg != null) "amzn://apps/android?p=$pkg"
            else "amzn://apps/android?s=$enc"
        }
        // The browser entry is always appended, so the list is never empty even when neither store
        // is installed.
        out += null to if (pkg != null) "https://play.google.com/store/apps/details?id=$pkg"
        else "https://play.google.com/store/search?q=$enc&c=apps"
        return out
    }
}
