package fr.alvonor.montv

/**
 * Mémoïse le RÉSULTAT du groupement, page par page (au plus [max] pages, LRU).
 *
 * Un résultat n'est réutilisé que si la page, le contexte ET la source (mêmes références, dans le
 * même ordre) sont identiques.
 *
 * LOGIQUE PURE (aucun import Android, le groupement est passé en lambda).
 */
class GroupesPages(private val max: Int = 4) {

    /** Compteurs d'observabilité : résultats servis depuis le cache / résultats calculés. */
    @Volatile
    var servis = 0
        private set

    @Volatile
    var calcules = 0
        private set

    private class Entree(val contexte: String, val src: List<Item>, val res: List<Item>)

    /** LinkedHashMap accessOrder = LRU natif ; l'insertion remplace la clé si besoin. */
    private val pages = object : LinkedHashMap<String, Entree>(8, 0.75f, true) {
        /**
         * accessOrder is true, so a read at pages[page] also refreshes recency. With max 4, adding
         * a fifth page evicts the least recently used one.
         */
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Entree>?) =
            size > max
    }

    /** Compteur de générations : un [vider] entretemps empêche un vieux calcul lent de
     *  réinstaller une entrée invalidée. */
    private var generation = 0L

    /**
     * Résultat du groupement pour `page`. RÉUTILISÉ si `contexte` ET `src` sont IDENTIQUES (même
     * séquence de références). Sinon calcul via [grouper] sur une copie défensive de la source,
     * puis enregistrement de la page si aucun [vider] n'a eu lieu entretemps.
     */
    fun obtenir(page: String, contexte: String, src: List<Item>, grouper: (List<Item>) -> List<Item>): List<Item> {
        val gen: Long
        synchronized(this) {
            val e = pages[page]
            if (e != null && e.contexte == contexte && memes(e.src, src)) { servis++; return e.res }
            // Capture the generation under the lock, then run grouper outside it so callers are
            // not blocked. Two callers may compute the same page at once; the later write wins.
            gen = generation
        }
        // Store a copy so later changes to the caller's list cannot alter the stored key.
        val copie = ArrayList(src)
        val res = grouper(copie)
        synchronized(this) {
            // Counted even when the result is dropped because vider ran during the computation.
            calcules++
            if (gen == generation) pages[page] = Entree(contexte, copie, res)
        }
        return res
    }

    /** Vide le cache et invalide les calculs en cours. */
    fun vider() { synchronized(this) { pages.clear(); generation++ } }

    /** Taille courante du cache. */
    fun taille(): Int = synchronized(this) { pages.size }

    /** Identité d'éléments (et non equals). */
    private fun memes(a: List<Item>, b: List<Item>): Boolean {
        // Lists of different sizes never match. Otherwise elements are compared by reference, in
        // order.
        if (a.size != b.size) return false
        val ia = a.iterator(); val ib = b.iterator()
        while (ia.hasNext() && ib.hasNext()) if (ia.next() !== ib.next()) return false
        return !ia.hasNext() && !ib.hasNext()
    }
}
