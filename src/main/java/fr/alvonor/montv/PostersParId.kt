package fr.alvonor.montv

// Jaquettes retrouvées par (type, identifiant) : une table identifiant→pochette par type,
// sans dupliquer les listes.
class PostersParId(vod: List<Item>, series: List<Item>) {
    private val vodPosters: HashMap<String, String>
    private val seriesPosters: HashMap<String, String>
    /** Ancienne table indexée par « type:id » ; toujours null ici. */
    private val ancien: HashMap<String, String>? = null

    init {
        // Sized for the 0.75 load factor so that filling the table never rehashes: 300 items give
        // a capacity of 401.
        val vod2 = HashMap<String, String>((vod.size * 4) / 3 + 1)
        val series2 = HashMap<String, String>((series.size * 4) / 3 + 1)
        // Null or empty posters are skipped. With a duplicate id, the last item wins.
        for (i in vod) { val p = i.poster; if (!p.isNullOrEmpty()) vod2[i.id] = p }
        for (i in series) { val p = i.poster; if (!p.isNullOrEmpty()) series2[i.id] = p }
        vodPosters = vod2
        seriesPosters = series2
    }

    fun de(kind: Kind, id: String): String? {
        ancien?.let { return it["${kind.name}:$id"] }
        // Kinds other than VOD and SERIES have no table and give null.
        return when (kind) {
            Kind.VOD -> vodPosters[id]
            Kind.SERIES -> seriesPosters[id]
            else -> null
        }
    }
}
