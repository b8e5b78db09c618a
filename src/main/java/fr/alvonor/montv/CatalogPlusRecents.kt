/*
 * Wraps another mapping and keeps its result only when that result has a non-empty poster;
 * otherwise it returns null.
 */
package fr.alvonor.montv

private class CatalogPlusRecents(private val v: (Item) -> Item?) : (Item) -> Item? {
        override fun invoke(i: Item): Item? = v(i)?.takeIf { !it.poster.isNullOrEmpty() }
    }
