/*
 * Sorts by pop from highest to lowest, because compareValues gets its arguments swapped.
 */
package fr.alvonor.montv

import java.util.Comparator

class TasteActivityBuildPrepSortByDescending1<T> : Comparator<TasteActivityBuildPrepTmp> {
    override fun compare(a: TasteActivityBuildPrepTmp, b: TasteActivityBuildPrepTmp): Int = compareValues(b.pop, a.pop)
}
