/*
 * Applies the previous comparator, and breaks its ties by rating from highest to lowest.
 */
package fr.alvonor.montv

internal class CatalogSearchThenRating<T>(private val previous: Comparator<Item>) : Comparator<Item> {
            override fun compare(o1: Item, o2: Item): Int =
                previous.compare(o1, o2).takeIf { it != 0 } ?: compareValues(o2.rating, o1.rating)
        }
