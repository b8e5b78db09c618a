/*
 * Orders Pair elements by their Double second value, largest first, because the arguments are
 * compared swapped.
 */
package fr.alvonor.montv

internal class AffinitySortedByDescendingSecond : Comparator<Any?> {
    override fun compare(p0: Any?, p1: Any?): Int {
        return compareValues((p1 as Pair<*, Double>).second, (p0 as Pair<*, Double>).second)
    }
}
