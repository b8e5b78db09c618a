package fr.alvonor.montv

/** Retient le rang choisi à chaque niveau du chemin de navigation. */
object MemoLigne {
    const val FENETRE_PAUSE_MS = 2_000L

    const val VALIDITE_MS = 600_000L

    private val pile = ArrayList<Niveau>()

    private var cle: String = ""
    private var quand: Long = 0L

    /** Si le niveau existe déjà, les niveaux au-dessus sont dépilés. */
    @Synchronized
    fun noter(c: String, r: Int, maintenant: Long = System.currentTimeMillis()) {
        val i = pile.indexOfFirst { it.cle == c }
        if (i >= 0) {
            // Going back to a known level forgets the ranks noted for all deeper levels.
            while (pile.size > i + 1) pile.removeAt(pile.size - 1)
            // A negative r keeps the rank already stored, and a new level stores it as -1.
            if (r >= 0) pile[i].rang = r
        } else {
            pile += Niveau(c, if (r < 0) -1 else r)
        }
        cle = c
        quand = maintenant
    }

    @Synchronized
    fun lire(c: String, maintenant: Long = System.currentTimeMillis()): Int {
        val n = pile.firstOrNull { it.cle == c } ?: return -1
        if (n.rang < 0) return -1
        val d = maintenant - quand
        // Age is measured from the last noter on any level, not on c. A negative gap from a clock
        // set back makes it invalid.
        if (d !in 0..VALIDITE_MS) return -1
        return n.rang
    }

    @Synchronized
    fun effacer() {
        pile.clear()
        cle = ""
        quand = 0L
    }

    /** Vrai si c est le dernier niveau noté, il y a au plus [FENETRE_PAUSE_MS]. */
    @Synchronized
    fun clicRecent(c: String, maintenant: Long = System.currentTimeMillis()): Boolean =
        cle == c && (maintenant - quand) in 0..FENETRE_PAUSE_MS

    private class Niveau(val cle: String, var rang: Int)
}
