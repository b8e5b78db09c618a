package fr.alvonor.montv

/** Sauts de générique : segments à sauter et numérotation des épisodes. */
object Skip {
    /** Segment à sauter, en millisecondes, avec la source qui l'a trouvé. */
    class Seg(val startMs: Long, val endMs: Long, val source: String)

    private val SXE = Rx("(?i)\\bS(\\d{1,2})\\s*[.\\-]?\\s*E(\\d{1,3})\\b")
    private val NXN = Rx("\\b(\\d{1,2})x(\\d{1,3})\\b")
    private val MOTS = Rx("(?i)\\b(?:saison|season|staffel|temporada)\\s*(\\d{1,2})\\D{1,12}?(?:[ée]pisode|episodio|folge|ep\\.?)\\s*(\\d{1,3})\\b")

    /** (saison, épisode) lus dans le titre (« S01E02 », « 1x02 », « Saison 1 Épisode 2 »), null sinon. */
    fun seasonEpisode(title: String): Pair<Int, Int>? {
        for (r in listOf(SXE, NXN, MOTS)) {
            val h = r.find(title) ?: continue
            return h.groupValues[1].toInt() to h.groupValues[2].toInt()
        }
        return null
    }
}
