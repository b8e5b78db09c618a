/*
 * Sorts items by Channels.score, highest first, because the arguments to compareValues are
 * swapped: a score of 5 comes before 3; every element must be an Item or the cast throws
 * ClassCastException.
 */
package fr.alvonor.montv

import android.content.Context
import java.util.Comparator

// Tri par score décroissant.
class DescendingScoreComparator<T>(private val ctx: Context) : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(Channels.score(ctx, b as Item), Channels.score(ctx, a as Item))
}
