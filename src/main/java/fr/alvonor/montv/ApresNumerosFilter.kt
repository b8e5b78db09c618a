/*
 * Matches strings that contain the literal marker "|__ma|" anywhere within them.
 */
package fr.alvonor.montv

object ApresNumerosFilter : (String) -> Boolean {
    override fun invoke(it: String): Boolean = it.contains("|__ma|")
}
