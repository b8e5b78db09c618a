/*
 * Sorts items newest first: b.added is compared to a.added, reversing the order.
 */
package fr.alvonor.montv

class CategoryRowsNewestFirst3 : Comparator<Item> {
    override fun compare(a: Item, b: Item): Int = compareValues(b.added, a.added)
}
