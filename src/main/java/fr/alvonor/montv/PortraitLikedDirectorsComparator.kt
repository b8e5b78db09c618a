/*
 * Sorts String-keyed entries by their Double value from highest to lowest, because the second
 * argument is compared against the first.
 */
package fr.alvonor.montv

internal class PortraitLikedDirectorsComparator : Comparator<Any?> {
    override fun compare(p0: Any?, p1: Any?): Int {
        return compareValues((p1 as MutableMap.MutableEntry<out String, Double>).value, (p0 as MutableMap.MutableEntry<out String, Double>).value)
    }
}
