/*
 * Sorts pairs by their Double second value in descending order, ignoring the first value.
 */
package fr.alvonor.montv

import java.util.Comparator

class TasteActivityBuildPrepSortByDescending2<T> : Comparator<Pair<*, Double>> {
    override fun compare(a: Pair<*, Double>, b: Pair<*, Double>): Int = compareValues(b.second, a.second)
}
