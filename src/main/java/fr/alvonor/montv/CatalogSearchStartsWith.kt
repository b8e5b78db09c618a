/*
 * Puts items whose lowercased title starts with first ahead of the others.
 */
package fr.alvonor.montv

internal class CatalogSearchStartsWith<T>(private val first: String) : Comparator<Item> {
            override fun compare(o1: Item, o2: Item): Int {
                // The title is lowercased but first is used as given, so an upper-case prefix
                // never matches.
                return compareValues(o2.title.lowercase().startsWith(first), o1.title.lowercase().startsWith(first))
            }
        }
