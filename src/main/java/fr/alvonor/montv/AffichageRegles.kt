package fr.alvonor.montv

import java.util.Locale

/* Les règles d'affichage de l'appli, en Kotlin PUR (aucune dépendance
 * Android) → testables sur la JVM locale.
 */
object AffichageRegles {

    /** Retire l'étiquette catalogue « [Geo-blocked] » / « (Geo-blocked) » (et
     *  tirets usuels) du nom d'une chaîne. Si le nom n'est que cette étiquette,
     *  le renvoie tel quel (la chaîne doit garder un nom). Vrai quelle que soit
     *  la casse. */
    private val geoBloque =
        Regex("""\s*[\[(]\s*geo[\s-]?blocked\s*[\])]""", RegexOption.IGNORE_CASE)

    fun sansGeoBloque(t: String): String {
        // The regex also consumes whitespace before the tag, so "Arte [Geo-blocked]" becomes
        // "Arte".
        val s = t.replace(geoBloque, "").trim()
        // When nothing remains, the original text is returned untrimmed.
        return if (s.isNotEmpty()) s else t
    }

    /** « l'heure » → « l’heure » (apostrophe dactylographique → typographique). */
    fun apostrophes(t: String): String =
        if (t.indexOf('\'') >= 0) t.replace('\'', '\u2019') else t

    /** Découpe un nom de catégorie sur « ; » en parties rognées et non vides. */
    fun parties(nom: String): List<String> =
        nom.split(';').map { it.trim() }.filter { it.isNotEmpty() }

    /**
     * Keys must stay lowercase because lookups lowercase the part first; singular and plural
     * spellings deliberately map to the same label.
     */
    private val fr = mapOf(
        "entertainment" to "Divertissement", "general" to "Généraliste", "movies" to "Films",
        "movie" to "Films", "news" to "Actualités", "sports" to "Sports", "sport" to "Sport",
        "lifestyle" to "Art de vivre", "travel" to "Voyage", "kids" to "Jeunesse",
        "children" to "Jeunesse", "music" to "Musique", "documentary" to "Documentaires",
        "documentaries" to "Documentaires", "animation" to "Animation", "comedy" to "Comédie",
        "culture" to "Culture", "education" to "Éducation", "family" to "Famille",
        "series" to "Séries", "religious" to "Religion", "business" to "Économie",
        "weather" to "Météo", "science" to "Sciences", "outdoor" to "Plein air",
        "cooking" to "Cuisine", "shop" to "Téléachat", "shopping" to "Téléachat",
        "classic" to "Classiques", "legislative" to "Parlementaire", "relax" to "Détente",
        "undefined" to "Autres", "auto" to "Auto", "public" to "Public",
        "interactive" to "Interactif", "regional" to "Régional", "local" to "Local"
    )

    /** Libellé d'affichage d'une catégorie.
     *  - une seule catégorie & pas de « ; » → nom inchangé (« Charme ») ;
     *  - sinon : chaque « ; » → « · » et, en français, les mots
     *    anglais connus traduits (« entertainment » → « Divertissement »).
     *  Idempotent : un déjà-propre « Cinéma · Séries » repasse intact. */
    fun categorie(nom: String, francais: Boolean): String {
        if (nom.isEmpty()) return nom
        val p = parties(nom)
        // A name made only of ";" and spaces yields no parts and is returned unchanged.
        if (p.isEmpty()) return nom
        // Une seule catégorie SANS « ; » → nom inchangé tant qu'on ne traduit
        // pas (FR) : « Charme » reste « Charme ». Avec « ; » (joint multiple) ou
        // en français, on passe par le rendu qui traduit/remplace les « ; ».
        if (p.size == 1 && !nom.contains(';') && !francais) return nom
        // Lookup keys are lowercased with Locale.ROOT so matching does not depend on the device
        // locale; unknown words keep their original case. Example: "movies; news" in French gives
        // "Films · Actualités".
        val rendu = p.map { if (francais) fr[it.lowercase(Locale.ROOT)] ?: it else it }
        return if (rendu.size == 1 && !nom.contains(';')) rendu[0]
               else rendu.joinToString(" · ")
    }
}
