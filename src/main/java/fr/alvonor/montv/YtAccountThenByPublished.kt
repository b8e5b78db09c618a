/*
 * Wraps another comparator and breaks its ties by publishedMs, newest first.
 */
package fr.alvonor.montv

import kotlin.comparisons.compareValues

class YtAccountThenByPublished(
    private val first: Comparator<YtAccount.Video>,
) : Comparator<YtAccount.Video> {
    override fun compare(
        o1: YtAccount.Video,
        o2: YtAccount.Video,
    ): Int {
        val c = first.compare(o1, o2)
        // This applies only on a tie; comparing o2 before o1 puts the larger publishedMs first.
        return if (c != 0) c else compareValues(o2.publishedMs, o1.publishedMs)
    }
}
