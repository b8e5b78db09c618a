package fr.alvonor.montv

/**
 * Reconnaissance des noms de fichiers de synchronisation : préfixe `foyer.`,
 * et propriétaire des noms `profil.` / `positions.`.
 */
object NomsSynchro {

    /**
     * Group 1 is the owner, 1 to 24 lowercase letters, digits or hyphens. Group 2 is 1 to 40
     * characters.
     */
    private val PROFIL = Regex("""^profil\.([a-z0-9-]{1,24})\.([A-Za-z0-9_-]{1,40})\.json$""")
    private val POSITIONS = Regex("""^positions\.([a-z0-9-]{1,24})\.([A-Za-z0-9_-]{1,40})\.json$""")

    /** Fichier de foyer. */
    fun estFoyer(nom: String): Boolean = nom.startsWith("foyer.")

    /** Le profil auquel appartient ce fichier de synchro (profil. / positions.),
     *  ou null. Accepte le suffixe `.bak` des fichiers de profil. */
    fun profilDe(nom: String): String? {
        // Only profile names drop ".bak". For example, "positions.a.b.json.bak" gives null.
        return (PROFIL.matchEntire(nom.removeSuffix(".bak")) ?: POSITIONS.matchEntire(nom))
            ?.groupValues?.get(1)
    }

    /** Fichier de positions. */
    fun estPositions(nom: String): Boolean = nom.startsWith("positions.")
}
