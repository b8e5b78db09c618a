package fr.alvonor.montv

/**
 * Repérage de l'épisode vu dans une série : par URL si elle correspond, sinon par le motif SxEy en fin de
 * TITRE. Fonctions pures, sans état.
 */
object SeriesFinies {
    /** Seuil « épisode terminé » (position/durée). */
    const val SEUIL = 0.95

    /** Motif « … S5E18 » en fin de titre. */
    private val reSE = Regex("""S(\d{1,3})E(\d{1,4})\s*$""")

    /** (saison, épisode) lu dans un titre terminant par SxEy, ou null. */
    fun saisonEpisode(titre: String): Pair<Int, Int>? {
        // The pattern is case-sensitive and must end the title, with trailing spaces allowed:
        // "Show S05E18 " gives (5, 18).
        val m = reSE.find(titre) ?: return null
        return m.groupValues[1].toInt() to m.groupValues[2].toInt()
    }

    /** Un épisode, repérable par URL ou par saison/numéro. */
    data class Ep(val saison: Int, val num: Int, val url: String)

    /** Index de « l'épisode vu » : 1) match par URL si présente ; 2) repli sur le S/E du titre ; sinon -1. */
    fun indexVu(eps: List<Ep>, url: String?, titre: String): Int {
        if (!url.isNullOrEmpty()) {
            // A URL match wins over the title, and the first equal URL is used.
            val i = eps.indexOfFirst { it.url == url }
            if (i >= 0) return i
        }
        val se = saisonEpisode(titre) ?: return -1
        /**
         * This gives -1 when no episode has that season and number.
         */
        return eps.indexOfFirst { it.saison == se.first && it.num == se.second }
    }

    /** Épisode suivant le vu (null = dernier épisode ou vu introuvable). */
    fun suivant(eps: List<Ep>, url: String?, titre: String): Ep? {
        val i = indexVu(eps, url, titre)
        return if (i < 0) null else eps.getOrNull(i + 1)
    }

    /**
     * Index du premier épisode à lire : le suivant du vu s'il est fini (et qu'il existe), sinon le vu
     * lui-même, ou [defaut] si rien n'est retrouvé.
     */
    fun indexDepart(eps: List<Ep>, url: String?, titre: String, fini: Boolean, defaut: Int): Int {
        val i = indexVu(eps, url, titre)
        return when {
            i < 0 -> defaut
            // A finished last episode stays selected rather than falling back to defaut.
            fini && i + 1 < eps.size -> i + 1
            else -> i
        }
    }

    /** « Épisode fini » (seuil 95 %), seulement si la durée est connue (> 0). */
    fun finie(pos: Long, dur: Long): Boolean = dur > 0 && pos >= dur * SEUIL
}
