/*
 * Sorts items by added value, newest first, by swapping the operands.
 */
package fr.alvonor.montv

class CategoryRowsNewestFirst2 : Comparator<Item> {
    override fun compare(a: Item, b: Item): Int = compareValues(b.added, a.added)
}
