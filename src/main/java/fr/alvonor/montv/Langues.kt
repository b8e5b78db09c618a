package fr.alvonor.montv

import java.util.Locale

object Langues {

    /** Réglage « suivre la langue du système ». */
    const val SYSTEME = ""

    /** Langue de l'app : son code, son tag et son nom affiché. */
    class Langue(
        /** Code de préférence (« fr », « de », « xa »…) et valeur du réglage. */
        val code: String,
        /** Tag BCP-47, région comprise. */
        val tag: String,
        val nom: String,
        /** Millions de locuteurs — le classement de la liste. */
        val locuteurs: Int,
        /** Épinglée en tête de liste, hors classement par locuteurs. */
        val epinglee: Boolean = false,
        /** Langue demandée à TMDB ; le tag par défaut. */
        val tmdb: String = tag,
    ) {
        val rtl get() = estRtl(tag)

        /** Dossier de ressources Android : « fr » a le sien à la racine. */
        val dossier get() = if (code == "fr") "values" else "values-$code"

        /** Locale Java du tag. */
        val locale: Locale get() = Locale.forLanguageTag(tag)
    }

    /** Sens d'écriture, d'après la langue primaire du tag. */
    private val LANGUES_RTL = setOf(
        "ar", "he", "iw", "fa", "ur", "ps", "sd", "ug", "yi", "ckb", "dv",
    )

    /**
     * Only the primary subtag counts, case-insensitively: "AR-EG" gives "ar", which is
     * right-to-left, and a tag without a hyphen is taken whole.
     */
    fun estRtl(tag: String): Boolean =
        tag.substringBefore('-').lowercase() in LANGUES_RTL

    /** Français et anglais, épinglés en tête. */
    val FRANCAIS = Langue("fr", "fr-FR", "Français", 310, epinglee = true)
    val ANGLAIS = Langue("en", "en-US", "English", 1500, epinglee = true)

    val TABLE = listOf(
        FRANCAIS,
        ANGLAIS,
        Langue("es", "es-ES", "Español", 560, epinglee = true),
        Langue("pt", "pt-BR", "Português", 260, epinglee = true),
        Langue("de", "de-DE", "Deutsch", 135),
    )

    /** Liste affichée : les langues épinglées dans l'ordre de la table, puis
     *  les autres par nombre de locuteurs décroissant. */
    val LANGUES = TABLE.filter { it.epinglee } + TABLE.filter { !it.epinglee }
        .sortedByDescending { it.locuteurs }

    /** Pseudo-langue de test, proposée seulement si [pseudoAutorise]. */
    val PSEUDO = Langue("xa", "en-XA", "Pseudo-langue (en-XA)", 0, epinglee = false)

    /** Autorise la pseudo-langue dans les propositions et les préférences. */
    @Volatile
    var pseudoAutorise: Boolean = false

    /**
     * The pseudo-language always comes last, after the sorted list.
     */
    fun proposees(): List<Langue> =
        if (pseudoAutorise) LANGUES + PSEUDO else LANGUES

    fun parCode(code: String?): Langue? {
        // Null, blank and padded codes are normalised: " FR " gives "fr", and "" or null give no
        // language.
        val trouve = code?.trim()?.lowercase().orEmpty()
        if (trouve.isEmpty()) return null
        // The pseudo-language code returns null while it is not allowed, and it never falls
        // through to the table lookup.
        if (trouve == PSEUDO.code) return PSEUDO.takeIf { pseudoAutorise }
        return TABLE.firstOrNull { it.code == trouve }
    }

    /** Langue de la table dont le code est exactement celui donné. */
    fun parLangue(langue: String?): Langue? {
        val primaire = langue?.trim()?.lowercase().orEmpty()
        if (primaire.isEmpty()) return null
        return TABLE.firstOrNull { it.code == primaire }
    }

    /** Langue effective : la préférence, sinon la première langue du système
     *  connue (en-XA seulement si la pseudo-langue est autorisée), sinon
     *  l'anglais. */
    fun effective(pref: String?, systeme: List<Locale>): Langue =
        parCode(pref) ?: systeme.firstNotNullOfOrNull { locale ->
            if (pseudoAutorise && locale.language == "en" && locale.country == "XA")
                // en-XA is tested before parLangue, since its language "en" alone would resolve to
                // English.
                PSEUDO else parLangue(locale.language)
        } ?: ANGLAIS

    /**
     * A null locale becomes an empty list, so the result is the preference or else English.
     */
    fun effective(pref: String?, systeme: Locale?): Langue =
        effective(pref, systeme?.let(::listOf) ?: emptyList())

    /** Incrémentée à chaque changement de langue ; les activités se recréent
     *  quand elle a bougé. */
    @Volatile
    var version = 0
        private set

    /**
     * ++ on a volatile field is not atomic, so concurrent changes are serialised here.
     */
    @Synchronized
    fun changer() {
        version++
    }
}
