package fr.alvonor.montv

/** Ordre des catégories : l'ajout le plus récent en tête. */
class CategoryRowsOrder(private val byCat: Map<String, List<Item>>) : Comparator<String> {
    /**
     * Every compared key must map to a non-empty list, or this throws.
     */
    override fun compare(a: String, b: String): Int =
        compareValues(byCat[b]!!.maxOf { it.added }, byCat[a]!!.maxOf { it.added })
}
