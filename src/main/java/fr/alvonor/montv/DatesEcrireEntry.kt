package fr.alvonor.montv

import org.json.JSONObject

/** Associe une clé à sa date lue dans l'objet JSON (0 si absente). */
private class DatesEcrireEntry(private val o: JSONObject) : (String) -> Pair<String, Long> {
    /**
     * A missing or non-numeric value gives 0, sorting after any positive date.
     */
    override fun invoke(k: String): Pair<String, Long> = k to o.optLong(k, 0)
}
