package fr.alvonor.montv

import java.util.Comparator

// Tri croissant des Quad selon leur rang.
class RankComparator<T> : Comparator<T> {
    /**
     * Both arguments are cast to Channels.Quad; any other type throws ClassCastException.
     */
    override fun compare(a: T, b: T): Int = compareValues((a as Channels.Quad).rank, (b as Channels.Quad).rank)
}
