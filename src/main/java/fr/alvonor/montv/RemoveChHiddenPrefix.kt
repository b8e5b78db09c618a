/*
 * Predicate true for keys that begin with the given key followed by U+0001.
 */
package fr.alvonor.montv

internal class RemoveChHiddenPrefix(private val key: String) : (String) -> Boolean {
    override fun invoke(k: String): Boolean = k.startsWith("$key\u0001")
}
