/*
 * Orders items by the added value from highest to lowest, so the newest come first.
 */
package fr.alvonor.montv

internal class CatalogRemplacerSort<T> : Comparator<Item> {
        override fun compare(o1: Item, o2: Item): Int = compareValues(o2.added, o1.added)
    }
