/*
 * Turns a JSON array string into a list of Cfg, one per object, in array order.
 */
package fr.alvonor.montv

import org.json.JSONArray

/**
 * Lit le tableau JSON des sources supplémentaires. Malformé → liste vide.
 */
internal object ExtraSourcesParser : (String) -> List<Cfg> {
    /**
     * One bad element, such as a missing mode, discards the whole list.
     */
    override fun invoke(brut: String): List<Cfg> = try {
        val a = JSONArray(brut)
        (0 until a.length()).map { i ->
            val o = a.getJSONObject(i)
            // An absent server, user, pass or m3u becomes an empty string, not null.
            Cfg(
                o.getString("mode"),
                o.optString("server"),
                o.optString("user"),
                o.optString("pass"),
                o.optString("m3u"),
            )
        }
    } catch (e: Exception) {
        emptyList()
    }
}
