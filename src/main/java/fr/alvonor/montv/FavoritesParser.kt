/*
 * Turns a JSON array string into a list of Item, one per object, in array order.
 */
package fr.alvonor.montv

import org.json.JSONArray

/** Favoris désérialisés du JSON (tableau illisible → liste vide). */
internal object FavoritesParser : (String) -> List<Item> {
    override fun invoke(brut: String): List<Item> {
        // Only a failure to parse the whole string is caught, so a bad element still throws.
        val a = try {
            JSONArray(brut)
        } catch (e: Exception) {
            JSONArray()
        }
        return (0 until a.length()).map { i ->
            val o = a.getJSONObject(i)
            // Empty poster, cat, ext and url become null. Kind must exactly match a constant name,
            // or valueOf throws.
            Item(
                o.getString("id"), o.getString("title"),
                o.optString("poster").ifEmpty { null },
                Kind.valueOf(o.getString("kind")),
                o.optString("cat").ifEmpty { null },
                o.optString("ext").ifEmpty { null },
                o.optString("url").ifEmpty { null },
            )
        }
    }
}
