package fr.alvonor.montv

/**
 * Textes du premier lancement : [source] traduit une clé ; sans source ou sans
 * traduction, la clé est rendue telle quelle.
 */
object PremierTextes {
    @Volatile var source: Textes? = null
    /**
     * Without a source, or if it returns null, the raw key is shown and args are dropped.
     */
    fun t(cle: String, vararg args: Any?): String = source?.texte(cle, args) ?: cle
}
