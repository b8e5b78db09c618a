package fr.alvonor.montv

/**
 * Classement des clés de préférences : du foyer (« montv », communes aux profils),
 * personnelles (« montv-p<id> », une copie par profil) ou propres à cet appareil
 * (« montv », jamais sauvegardées ni effacées par une restauration).
 */
object Cles {
    enum class Cat { FOYER, PERSONNEL, APPAREIL }

    /** Clés personnelles : historique, favoris, goûts, parcours, YouTube, code du profil. */
    private val PERSONNELLES = setOf(
        "hist", "fav", "likes", "dislikes", "resumeHidden", "skipLearn",
        "tasteT", "favT", "histRetT", "masqueT", "declT", "profilT",
        "parcours" /* ParcoursMarqueurs.CLE */, "langChoix", "ytOuvertes", "ytChaines", "ytRejetees",
        "codeAcces", // Verrou.CLE
    )

    /** Clés de cet appareil : session du code parental, état de Tor, mesures locales. */
    private val APPAREIL = setOf(
        "pinJusqua", "torOn", "torBooting", "torCrashed", "btLog", "vpnRequired", "stabSources",
    )
    private val PREFIXES_APPAREIL = listOf("audioDelay:", "adaptCap2:", "vq:")

    fun categorie(k: String): Cat = when {
        k in PERSONNELLES -> Cat.PERSONNEL
        k in APPAREIL || PREFIXES_APPAREIL.any { k.startsWith(it) } -> Cat.APPAREIL
        else -> Cat.FOYER
    }

    /** Mise dans une sauvegarde : tout sauf ce qui est propre à l'appareil. */
    fun sauvegardable(k: String): Boolean = categorie(k) != Cat.APPAREIL

    /** Clés locales à effacer avant de poser une sauvegarde : celles qu'une sauvegarde porte. */
    fun aEffacerAvantRestauration(locales: Collection<String>): List<String> = locales.filter { sauvegardable(it) }

    /** Clés d'une sauvegarde à restaurer : jamais celles de l'appareil. */
    fun aRestaurer(sauvees: Collection<String>): List<String> = sauvees.filter { sauvegardable(it) }
}
