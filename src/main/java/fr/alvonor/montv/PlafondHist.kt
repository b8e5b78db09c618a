package fr.alvonor.montv

/**
 * Plafond de l'historique de lecture : ne garde que les `max` entrées les plus récentes,
 * indique si le résultat diffère de l'état précédent et liste les URLs éjectées
 * qui étaient présentes avant.
 */
internal object PlafondHist {

    class Decision(
        val retenues: List<String>,
        val change: Boolean,
        val evincees: List<String>
    )

    fun decider(avant: List<Pair<String, Long>>, apres: List<Pair<String, Long>>, max: Int): Decision {
        /**
         * Stable sort keeps ties in apres order; a negative max makes take throw.
         */
        val coupe = apres.sortedByDescending { it.second }.take(max)
        /**
         * Pairs include the timestamp, so a changed time alone counts as a change; the size check
         * catches duplicates that sets would merge.
         */
        val aPousser = coupe.size != avant.size || coupe.toSet() != avant.toSet()
        val gardees = coupe.map { it.first }.toSet()
        val avantUrls = avant.map { it.first }.toSet()
        return Decision(
            retenues = coupe.map { it.first },
            change = aPousser,
            evincees = apres.map { it.first }.filter { it in avantUrls && it !in gardees }.distinct()
        )
    }
}
