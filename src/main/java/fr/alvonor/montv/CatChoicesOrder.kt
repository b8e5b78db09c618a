/*
 * Sorts category names by their newest added item, descending; missing or empty categories throw.
 */
package fr.alvonor.montv

class CatChoicesOrder(private val byCat: Map<String, List<Item>>) : Comparator<String> {
    override fun compare(a: String, b: String): Int =
        compareValues(byCat[b]!!.maxOf { it.added }, byCat[a]!!.maxOf { it.added })
}
