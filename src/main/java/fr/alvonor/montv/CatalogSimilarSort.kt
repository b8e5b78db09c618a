/*
 * Orders pairs by their Double first value in descending order, so the highest score comes first.
 */
package fr.alvonor.montv

private class CatalogSimilarSort<T> : Comparator<Pair<Double, *>> {
        override fun compare(o1: Pair<Double, *>, o2: Pair<Double, *>) = compareValues(o2.first, o1.first)
    }
