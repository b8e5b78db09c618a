/*
 * Orders pairs by their Double first value from highest to lowest, with null values last.
 */
package fr.alvonor.montv

internal class CatalogRecommendSort<T> : Comparator<Pair<Double, *>> {
        override fun compare(o1: Pair<Double, *>, o2: Pair<Double, *>) = compareValues(o2.first, o1.first)
    }
