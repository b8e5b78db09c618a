/*
 * Pairs each key with its Long in the JSON object; missing or unconvertible values give 0.
 */
package fr.alvonor.montv

import org.json.JSONObject

private class DatesPoserEntry(private val o: JSONObject) : (String) -> Pair<String, Long> {
    override fun invoke(k: String): Pair<String, Long> = k to o.optLong(k, 0)
}
