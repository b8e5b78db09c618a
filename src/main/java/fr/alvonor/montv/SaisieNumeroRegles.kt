/*
 * Turns key presses into number entry: classer sorts a key, decider says whether to consume it,
 * and Saisie builds the digit string with a deadline that due reports once passed. numero parses
 * the result, and issue maps a lookup outcome to open, none or blocked. Only Saisie holds state.
 */
package fr.alvonor.montv

object SaisieNumeroRegles {
    const val LAISSER = 0
    const val OUVRIR = 1
    const val VALIDER = 2
    const val ANNULER = 3

    /**
     * Values overlap across groups (CHIFFRE and PRENDRE_CHIFFRE are both 1, BLOQUEE and VALIDER
     * both 2), so compare only within the group a function returns.
     */
    const val AUTRE = 0
    const val AUCUNE = 3
    const val CHIFFRE = 1
    const val BLOQUEE = 2
    const val PRENDRE_CHIFFRE = 1
    const val PRENDRE_VALIDER = 2
    const val PRENDRE_ANNULER = 3

    const val CHIFFRES_AVEC_TABLE = 4
    const val CHIFFRES_SANS_TABLE = 3

    const val DELAI_MS = 2_000L

    const val KEYCODE_0 = 7
    const val KEYCODE_9 = 16
    const val KEYCODE_NUMPAD_0 = 144
    const val KEYCODE_NUMPAD_9 = 153
    const val KEYCODE_DPAD_CENTER = 23
    const val KEYCODE_ENTER = 66
    const val KEYCODE_NUMPAD_ENTER = 160
    const val KEYCODE_BACK = 4
    const val KEYCODE_DEL = 67
    const val KEYCODE_ESCAPE = 111
    const val KEYCODE_CLEAR = 28

    /**
     * Top-row keys 7..16 and numpad keys 144..153 map by offset, so keycode 10 gives 3; otherwise
     * the Unicode character '0'..'9' is used.
     */
    fun chiffre(keyCode: Int, unicodeChar: Int): Int? = when {
        keyCode in KEYCODE_0..KEYCODE_9 -> keyCode - KEYCODE_0
        keyCode in KEYCODE_NUMPAD_0..KEYCODE_NUMPAD_9 -> keyCode - KEYCODE_NUMPAD_0
        unicodeChar in '0'.code..'9'.code -> unicodeChar - '0'.code
        else -> null
    }

    fun classer(keyCode: Int, unicodeChar: Int): Int = when {
        chiffre(keyCode, unicodeChar) != null -> CHIFFRE
        keyCode == KEYCODE_DPAD_CENTER || keyCode == KEYCODE_ENTER || keyCode == KEYCODE_NUMPAD_ENTER ->
            VALIDER
        keyCode == KEYCODE_BACK || keyCode == KEYCODE_DEL || keyCode == KEYCODE_ESCAPE ||
            keyCode == KEYCODE_CLEAR -> ANNULER
        else -> AUTRE
    }

    /**
     * Once saisie has reached max digits, the next digit starts over: with max 3, "123" plus 4
     * gives "4".
     */
    fun ajouter(saisie: String, chiffre: Int, max: Int): String =
        (if (saisie.length >= max) "" else saisie) + chiffre.coerceIn(0, 9).toString()

    /**
     * Ends at once only with a table: at four digits, or when the number doesn't start with 0 and
     * prolongeable rejects it; a leading 0 waits for four digits.
     */
    fun immediat(
        saisie: String,
        avecTable: Boolean,
        prolongeable: (String) -> Boolean
    ): Boolean = avecTable &&
        saisie.isNotEmpty() &&
        (saisie.length >= CHIFFRES_AVEC_TABLE || (saisie[0] != '0' && !prolongeable(saisie)))

    fun numero(saisie: String): Int? = if (saisie.isEmpty() || saisie.any { it !in '0'..'9' }) {
        null
    } else {
        saisie.toIntOrNull()
    }

    fun decider(
        sorte: Int,
        repetition: Int,
        saisieEnCours: Boolean,
        autorise: () -> Boolean
    ): Int {
        // Repeats and other keys pass through, and validate or cancel is consumed only while
        // digits are pending; autorise runs only after these checks.
        if (sorte == AUTRE || repetition != 0) return LAISSER
        if ((sorte == VALIDER || sorte == ANNULER) && !saisieEnCours) return LAISSER
        if (!autorise()) return LAISSER
        return when (sorte) {
            CHIFFRE -> PRENDRE_CHIFFRE
            VALIDER -> PRENDRE_VALIDER
            ANNULER -> PRENDRE_ANNULER
            else -> LAISSER
        }
    }

    fun captureAutorisee(
        pageNavigation: Boolean,
        rattachee: Boolean,
        cataloguePret: Boolean,
        profilVerrouille: Boolean,
        champEditable: Boolean,
        fenetreAuPremierPlan: Boolean
    ): Boolean = pageNavigation &&
        rattachee &&
        cataloguePret &&
        !profilVerrouille &&
        !champEditable &&
        fenetreAuPremierPlan

    fun chiffresMax(avecTable: Boolean): Int = if (avecTable) CHIFFRES_AVEC_TABLE else CHIFFRES_SANS_TABLE

    /**
     * Both a found-but-blocked result and a blocked reserve when nothing was found give BLOQUEE.
     */
    fun issue(trouvee: Boolean, trouveeBloquee: Boolean, reserveBloque: Boolean): Int = when {
        trouvee && !trouveeBloquee -> OUVRIR
        !trouvee && !reserveBloque -> AUCUNE
        else -> BLOQUEE
    }

    class Saisie {
        var chiffres: String = ""
            private set
        var echeance: Long = -1L
            private set

        val enCours: Boolean get() = chiffres.isNotEmpty()

        fun chiffre(
            d: Int,
            maintenant: Long,
            avecTable: Boolean,
            prolongeable: (String) -> Boolean
        ): Boolean {
            chiffres = ajouter(chiffres, d, chiffresMax(avecTable))
            val immediat = immediat(chiffres, avecTable, prolongeable)
            // A deadline of maintenant makes due true at once; otherwise each digit reopens a
            // two-second window.
            echeance = if (immediat) maintenant else maintenant + DELAI_MS
            return immediat
        }

        fun remplacer(n: Int, maintenant: Long) {
            chiffres = n.coerceAtLeast(0).toString()
            echeance = maintenant + DELAI_MS
        }

        /**
         * -1 means no pending deadline, so due stays false after valider or annuler.
         */
        fun due(maintenant: Long): Boolean = echeance >= 0 && maintenant >= echeance

        fun valider(): Int? {
            val n = numero(chiffres)
            chiffres = ""
            echeance = -1L
            return n
        }

        fun annuler(): Boolean {
            val etait = enCours
            chiffres = ""
            echeance = -1L
            return etait
        }
    }
}
