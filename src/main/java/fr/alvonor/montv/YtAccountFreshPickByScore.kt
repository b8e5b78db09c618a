/*
 * Orders videos by their channel's Store.ytChannelOpens count plus its Profil.youtube value,
 * highest first.
 */
package fr.alvonor.montv

import android.content.Context

import kotlin.comparisons.compareValues

class YtAccountFreshPickByScore(
    private val c: Context,
) : Comparator<YtAccount.Video> {
    /**
     * o2's sum goes first, which reverses the order: with sums of 5 and 2, the video scoring 5
     * sorts first.
     */
    override fun compare(
        o1: YtAccount.Video,
        o2: YtAccount.Video,
    ): Int =
        compareValues(
            Store.ytChannelOpens(c, o2.item.sub) + Profil.youtube(o2.item.sub),
            Store.ytChannelOpens(c, o1.item.sub) + Profil.youtube(o1.item.sub),
        )
}
