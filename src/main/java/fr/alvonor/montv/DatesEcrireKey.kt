/*
 * Returns the String first element of a key/Long pair and drops the Long.
 */
package fr.alvonor.montv

private object DatesEcrireKey : (Pair<String, Long>) -> String {
    override fun invoke(p: Pair<String, Long>): String = p.first
}
