/*
 * Orders raw subscription entries by ms, largest first, because o2's value is passed as the first
 * argument.
 */
package fr.alvonor.montv

import kotlin.comparisons.compareValues

class YtAccountSortByMsDescending : Comparator<YtAccountSubscriptionRaw> {
    override fun compare(o1: YtAccountSubscriptionRaw, o2: YtAccountSubscriptionRaw): Int = compareValues(b = o1.ms, a = o2.ms)
}
