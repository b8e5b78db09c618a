/*
 * Comparator placing items with larger added values first, for newest-first lists.
 */
package fr.alvonor.montv

class RefreshNewestFirst : Comparator<Item> {
    override fun compare(a: Item, b: Item): Int = compareValues(b.added, a.added)
}
