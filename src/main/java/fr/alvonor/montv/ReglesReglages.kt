package fr.alvonor.montv

/**
 * Décisions pures du menu Réglages : elles ne dépendent ni d'Android ni de la vue.
 */
object ReglesReglages {

    /** Saut de liste, en rangées. */
    const val SAUT = 5

    /** Validité d'un contrôle parental réussi. */
    const val PARENT_VALIDITE_MS = 10 * 60_000L

    /** Délai pendant lequel une réouverture des Réglages reprend la position mémorisée. */
    const val REOUVERTURE_MS = 120_000L

    // Codes de touches Android (KeyEvent).
    const val KEYCODE_DEL = 67

    const val KEYCODE_ESCAPE = 111
    const val KEYCODE_PAGE_UP = 92
    const val KEYCODE_PAGE_DOWN = 93

    const val KEYCODE_BACK = 4
    const val KEYCODE_CHANNEL_UP = 166
    const val KEYCODE_CHANNEL_DOWN = 167

    /**
     * Touche de retour : BACK toujours ; hors champ de saisie, aussi Échap, et
     * Suppr si `retourArriereOk`.
     */
    fun estRetour(code: Int, champSaisie: Boolean, retourArriereOk: Boolean = true): Boolean {
        // BACK is checked before the input-field test, so it goes back even while typing.
        if (code == KEYCODE_BACK) return true
        // In a text field, Escape and Delete stay with the field and do not navigate.
        if (champSaisie) return false
        if (code == KEYCODE_ESCAPE) return true

        if (code == KEYCODE_DEL && retourArriereOk) return true

        return false
    }

    /** Saut de page ou de chaîne pour ce code de touche, sinon 0. */
    fun saut(code: Int): Int = when (code) {
        // Channel and page keys share the same 5-row step; up moves toward row 0.
        KEYCODE_CHANNEL_UP, KEYCODE_PAGE_UP -> -SAUT
        KEYCODE_CHANNEL_DOWN, KEYCODE_PAGE_DOWN -> SAUT
        else -> 0
    }

    /** Position cible d'un saut parmi {@code n} rangées, bornée ; -1 si la liste est vide. */
    fun cible(rang: Int, n: Int, delta: Int): Int =
        if (n <= 0) -1 else (rang + delta).coerceIn(0, n - 1)

    /** Rang du premier titre marqué d'une coche (au début ou à la fin), sinon -1. */
    fun rangCoche(titres: List<String>): Int =
        titres.indexOfFirst { titre ->
            val t = titre.trim()
            // Blank titles are skipped, and only a check mark at either trimmed end counts, not
            // one inside the text.
            t.isNotEmpty() && (
                t.startsWith("✓") || t.startsWith("✔") ||
                    t.endsWith("✓") || t.endsWith("✔")
            )
        }

    /**
     * Nombre de chaînes affichées : si toutes les catégories ne sont pas cochées,
     * la somme des catégories cochées (bornée au total), sinon le total.
     */
    fun chainesAffichees(total: Int, nbCategories: Int, comptesCochees: List<Int>): Int =
        if (comptesCochees.size < nbCategories) comptesCochees.sum().coerceIn(0, total) else total

    /** Vrai sur la dernière rangée d'une liste de plus d'une rangée. */
    fun boucleBas(rang: Int, n: Int): Boolean = n > 1 && rang == n - 1

    /** Un contrôle parental réussi reste valable sur le même écran pendant PARENT_VALIDITE_MS. */
    fun parentValide(memeEcran: Boolean, ageMs: Long): Boolean =
        memeEcran && ageMs in 0..PARENT_VALIDITE_MS

    /** Rangée de départ : la rangée mémorisée, sinon la rangée cochée, sinon la première. */
    fun rangDepart(memo: Int, coche: Int, premier: Int): Int = if (memo >= 0) memo else if (coche >= 0) coche else premier

    /** Vrai si la dernière ouverture des Réglages date de moins de deux minutes : le menu se remet là où l'utilisateur l'a laissé. */
    fun reouvertureValide(ageMs: Long): Boolean = ageMs in 0..REOUVERTURE_MS
}
