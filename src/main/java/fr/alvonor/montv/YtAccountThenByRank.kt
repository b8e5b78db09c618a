/*
 * Wraps another comparator and breaks its ties by rank, lowest first.
 */
package fr.alvonor.montv

import kotlin.comparisons.compareValues

class YtAccountThenByRank(
    private val first: Comparator<YtAccount.Video>,
) : Comparator<YtAccount.Video> {
    override fun compare(
        o1: YtAccount.Video,
        o2: YtAccount.Video,
    ): Int {
        val c = first.compare(o1, o2)
        // Unlike publishedMs, this order is ascending: on a tie, rank 1 sorts before rank 3.
        return if (c != 0) c else compareValues(o1.rank, o2.rank)
    }
}
