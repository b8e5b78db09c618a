package fr.alvonor.montv

/** Nettoyage des textes courts issus d’une source externe (description, titre). */
object TexteCourt {

    /** Longueur max. par défaut de [resume]. */
    const val VITRINE_MAX = 400

    /**
     * Compacte les blancs (tabulations, sauts de ligne, espaces répétés) en espaces simples puis,
     * si le résultat dépasse [max], le tronque sur la dernière frontière de mot et ajoute « … ».
     *
     * Le texte source est d’abord borné à `max × 4` caractères avant compactage ; s’il a été
     * borné, le résultat se termine toujours par « … ».
     */
    fun resume(s: String?, max: Int = VITRINE_MAX): String {
        // Null, empty, or a non-positive max all give an empty string.
        if (s.isNullOrEmpty() || max <= 0) return ""
        // For example, with max 400 at most 1600 characters are scanned.
        val texte = s.take(max * 4)      // borne le coût du compactage
        val out = StringBuilder(texte.length)
        var espaceEnAttente = false
        for (c in texte) {
            // Leading and trailing whitespace disappear, because a space is only written before a
            // following non-space character.
            if (c.isWhitespace()) { espaceEnAttente = true; continue }
            // l’espace n’est ajouté que si la sortie n’est pas vide
            if (espaceEnAttente && out.isNotEmpty()) out.append(' ')
            out.append(c)
            espaceEnAttente = false
        }
        val vrai = out.toString()
        // le texte source a-t-il été borné ?
        val bornee = texte.length < s.length
        if (vrai.length <= max && !bornee) return vrai
        // assez court mais borné : « … » signale la coupe
        if (vrai.length <= max) return vrai + '…'
        var coupure = max - 1                       // laisse la place au « … »
        val dernierEspace = vrai.lastIndexOf(' ', coupure)
        // For example, with max 10, "abcdefg hijklmn" gives coupure 9 and a space at 7 (7 ≥ 5), so
        // the result is "abcdefg…". A space before max/2 is ignored, and the cut falls mid-word.
        if (dernierEspace >= max / 2) coupure = dernierEspace   // pas de coupe absurde en plein mot
        // ne pas couper entre les deux unités d’une paire de substitution (emoji, CJK étendu) : la
        // moitié haute orpheline finirait « ? » à l’écran.
        if (coupure > 0 && vrai[coupure - 1].isHighSurrogate()) coupure -= 1
        // Trailing punctuation is removed before the ellipsis, so the result never exceeds max
        // characters.
        return vrai.substring(0, coupure).trimEnd(' ', ',', ';', ':', '-', '–') + '…'
    }
}
