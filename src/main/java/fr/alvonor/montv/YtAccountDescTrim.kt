/*
 * Trims surrounding whitespace from one line, as a reusable function object.
 */
package fr.alvonor.montv

internal object YtAccountDescTrim : (String) -> String {
    override fun invoke(it: String): String = it.trim()
}
