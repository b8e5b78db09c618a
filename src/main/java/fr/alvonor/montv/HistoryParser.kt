/*
 * Builds the watch history from a JSON array string, one Hist per object, then sorts it newest
 * first by ts.
 */
package fr.alvonor.montv

import org.json.JSONArray

/**
 * Historique désérialisé du JSON (tableau illisible → liste vide), trié récents d'abord.
 */
internal object HistoryParser : (String) -> List<Hist> {
    override fun invoke(brut: String): List<Hist> {
        // Text that cannot be parsed gives an empty array and so an empty list, but malformed
        // elements still throw.
        val a = try {
            JSONArray(brut)
        } catch (e: Exception) {
            JSONArray()
        }
        val liste = (0 until a.length()).map { i ->
            val o = a.getJSONObject(i)
            // A missing pos, dur or ts reads as 0, and an empty poster, cat or sid becomes null.
            Hist(
                o.getString("key"), o.getString("title"),
                o.optString("poster").ifEmpty { null },
                o.getString("url"), o.optLong("pos"), o.optLong("dur"),
                // kind manquant/invalide => VOD
                try {
                    Kind.valueOf(o.optString("kind", "VOD"))
                } catch (e: Exception) {
                    Kind.VOD
                },
                o.optString("cat").ifEmpty { null },
                o.optString("sid").ifEmpty { null },
                o.optLong("ts"),
            )
        }
        // The sort is stable, so entries with equal ts keep their array order; for example, two
        // entries with ts 0 stay last in their original order.
        return liste.sortedByDescending { it.ts }  // récents d'abord
    }
}
