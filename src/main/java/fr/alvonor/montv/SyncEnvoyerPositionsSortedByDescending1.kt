/*
 * Orders Pos entries by t from highest to lowest by swapping the arguments to compareValues.
 */
package fr.alvonor.montv

import java.util.Comparator

class SyncEnvoyerPositionsSortedByDescending1<T>() : Comparator<SyncPositions.Pos> {
override fun compare(a: SyncPositions.Pos, b: SyncPositions.Pos): Int = compareValues(b.t, a.t)
}
