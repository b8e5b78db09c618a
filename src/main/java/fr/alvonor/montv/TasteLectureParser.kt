package fr.alvonor.montv

import java.util.Collections
import org.json.JSONArray

/**
 * Ensemble de chaînes désérialisé du JSON (absent/malformé → vide), rendu non modifiable.
 */
internal object TasteLectureParser : (String) -> Set<String> {
    override fun invoke(brut: String): Set<String> {
        val a = try {
            JSONArray(brut)
        } catch (e: Exception) {
            JSONArray()
        }
        // LinkedHashSet drops duplicates and keeps first-seen order.
        val set = LinkedHashSet<String>()
        for (i in 0 until a.length()) set.add(a.getString(i))
        // The result is read-only; callers cannot add or remove entries.
        return Collections.unmodifiableSet(set)
    }
}
