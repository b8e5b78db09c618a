/*
 * Orders map entries by integer value, largest first; equal values compare as zero.
 */
package fr.alvonor.montv

private class ChUsedCountDescending : Comparator<Map.Entry<String, Int>> {
    override fun compare(a: Map.Entry<String, Int>, b: Map.Entry<String, Int>): Int =
        compareValues(b.value, a.value)
}
