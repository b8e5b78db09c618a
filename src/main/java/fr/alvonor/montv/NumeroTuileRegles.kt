/*
 * Decides which channel tiles carry a painted number, turns numbers into text, and memoises
 * numbers per normalised title key. attribuer builds one number per channel from caller callbacks,
 * and differences compares two such arrays to find the indexes to repaint. Cache keys come from
 * cle. A new fingerprint passed to synchroniser empties the cache and advances its epoch, so
 * obtenir does not store any result computed before that reset.
 */
package fr.alvonor.montv

/**
 * Règles des numéros de chaîne peints sur les tuiles. Module pur, sans Android.
 */
object NumeroTuileRegles {

    /** Numéro « aucun » : rien n'est peint. */
    const val AUCUN = 0

    /** Plus grand numéro accepté. */
    const val NUMERO_MAX = 9999

    /** Taille par défaut du cache : au-delà, vidage complet. */
    const val PLAFOND = 4000

    // Textes 0..99 préconstruits, rendus par [texte] sans allouer de `String`.
    private val TEXTES = Array(100) { it.toString() }

    /**
     * Le canal porte-t-il un numéro : direct, sans sous-titre, et titre ne
     * commençant ni par « 🔴 » ni par « ⏭ ».
     */
    fun concerne(live: Boolean, sub: String?, titre: String): Boolean =
        live && sub == null && !titre.startsWith("🔴") && !titre.startsWith("⏭")

    /**
     * Un canal non concerné passe toujours ; sinon le brut doit contenir '|' ou '@'
     * et être reconnu par [estEvenement].
     */
    fun creneauEvenement(sub: String?, titre: String, brut: String,
                         estEvenement: (String) -> Boolean): Boolean {
        // Passing live as true leaves only the subtitle and the title prefixes to decide, so a
        // tile that carries no number is never filtered out here.
        if (!concerne(live = true, sub, titre)) return true
        // A raw string with neither separator is rejected without calling the caller's recogniser.
        if (brut.indexOf('|') < 0 && brut.indexOf('@') < 0) return false
        return estEvenement(brut)
    }

    /** Texte du numéro à peindre, ou null hors 1..[NUMERO_MAX]. */
    fun texte(n: Int): String? {
        if (n !in 1..NUMERO_MAX) return null
        // Numbers 1..99 come from the prebuilt table, while 100..9999 are formatted on each call.
        return if (n < TEXTES.size) TEXTES[n] else n.toString()
    }

    /**
     * Clé de cache : la catégorie, le séparateur U+0001, puis le titre en
     * minuscules, blancs réduits à un seul espace et rognés aux bords.
     */
    fun cle(titre: String, cat: String?): String =
        buildString(titre.length + (cat?.length ?: 0) + 1) {
            append(cat ?: "").append('\u0001')
            // Each later run of whitespace yields one space, and only when it follows a non-blank
            // character.
            var espace = true   // supprime les blancs de tête
            for (c in titre) {
                if (c.isWhitespace()) {
                    if (!espace) { append(' '); espace = true }
                } else {
                    append(c.lowercaseChar()); espace = false
                }
            }
            // Removes the single trailing space left by final whitespace. For example, cat "a" and
            // title "  Le  Film " give "a", U+0001, "le film".
            if (isNotEmpty() && this[length - 1] == ' ') setLength(length - 1)
        }

    /**
     * Numéros de [taille] canaux : `numero(i)` n'est appelé que pour les canaux
     * concernés. Un numéro hors 1..9999 ou un canal non concerné donne [AUCUN].
     */
    fun attribuer(taille: Int, concerne: (Int) -> Boolean, numero: (Int) -> Int): IntArray =
        IntArray(taille) { i -> if (concerne(i)) numero(i).takeIf { it in 1..9999 } ?: AUCUN else AUCUN }

    /**
     * Index dont le numéro diffère entre deux calculs. `avant == null`, ou un index
     * absent de `avant`, compte comme [AUCUN].
     */
    fun differences(avant: IntArray?, apres: IntArray): List<Int> {
        val out = ArrayList<Int>()
        // getOrElse covers an avant shorter than apres, and extra entries in a longer avant are
        // ignored because only apres indices are scanned. For example, avant [0,5] and apres
        // [0,6,3] give [1,2].
        for (i in apres.indices) if ((avant?.getOrElse(i) { AUCUN } ?: AUCUN) != apres[i]) out.add(i)
        return out
    }

    /**
     * Cache de numéros par clé, vidé à chaque nouvelle empreinte. L'époque, avancée
     * à chaque vidage, écarte les écritures calculées avant celui-ci.
     */
    class Cache(private val plafond: Int = PLAFOND) {
        private val entrees = HashMap<String, Int>()
        private var epoque = 0L
        private var empreinte = ""

        @Synchronized fun lire(cle: String): Int? = entrees[cle]
        @Synchronized fun taille(): Int = entrees.size
        @Synchronized fun epoque(): Long = epoque

        /** Écrit si [pourEpoque] est encore l'époque courante. */
        @Synchronized fun ecrire(cle: String, n: Int, pourEpoque: Long = epoque): Boolean {
            if (pourEpoque != epoque) return false
            // When the cache is full, the whole map is cleared instead of evicting one entry.
            // Overwriting a key that is already present never triggers the clear.
            if (entrees.size >= plafond && cle !in entrees) entrees.clear()
            // Un numéro hors 1..9999 est mémorisé comme 0 (aucun).
            entrees[cle] = n.takeIf { it in 1..9999 } ?: 0
            return true
        }

        /**
         * Adopte une nouvelle empreinte : vide le cache et passe à l'époque suivante.
         * Faux si l'empreinte est inchangée.
         */
        @Synchronized fun synchroniser(nouvelle: String): Boolean {
            if (nouvelle == empreinte) return false
            empreinte = nouvelle
            entrees.clear()
            // Bumping the epoch makes ecrire refuse the write of every pending obtenir that read
            // the old epoch.
            epoque++
            return true
        }

        /**
         * Lit la clé ou la calcule. Le résultat est mémorisé si `memoriser()` est vrai
         * et que l'époque n'a pas changé pendant le calcul.
         */
        fun obtenir(cle: String, memoriser: () -> Boolean = { true }, calcul: () -> Int): Int {
            lire(cle)?.let { return it }
            // The epoch is read before calculating. If synchroniser runs during calcul, ecrire
            // refuses the result, but the caller still receives it.
            val e = epoque()
            val n = calcul()
            if (memoriser()) ecrire(cle, n, e)
            return n
        }
    }
}
