/*
 * Orders key/timestamp pairs by their Long second, largest first; ties compare as zero.
 */
package fr.alvonor.montv

/** Plus récent d'abord. */
private class DatesEcrireDescending : Comparator<Pair<String, Long>> {
    override fun compare(a: Pair<String, Long>, b: Pair<String, Long>): Int = compareValues(b.second, a.second)
}
