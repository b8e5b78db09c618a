/*
 * Accepts a text line only if it has at least 40 characters and contains no link, no leading '#'
 * and no '@'.
 */
package fr.alvonor.montv

internal object YtAccountDescFilter : (String) -> Boolean {
    override fun invoke(l: String): Boolean = l.length >= 40 && !l.contains("http", true) &&
        !l.contains("www.", true) && !l.startsWith("#") && !l.contains("@")
}
