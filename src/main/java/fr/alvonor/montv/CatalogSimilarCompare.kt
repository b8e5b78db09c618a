/*
 * Orders pairs by their first value in ascending order, with null values first.
 */
package fr.alvonor.montv

private class CatalogSimilarCompare<T> : Comparator<Pair<Comparable<*>, *>> {
        override fun compare(a: Pair<Comparable<*>, *>, b: Pair<Comparable<*>, *>) = compareValues(a.first, b.first)
    }
