package fr.alvonor.montv

import java.util.Comparator

// Tri par nombre d'utilisations du groupe, décroissant.
class UsedCountComparator<T>(private val used: Map<String, Int>) : Comparator<T> {
    /**
     * Swapped arguments give descending order; groups missing from used count as zero.
     */
    override fun compare(a: T, b: T): Int = compareValues(used[Channels.groupKey(b as Item)] ?: 0, used[Channels.groupKey(a as Item)] ?: 0)
}
