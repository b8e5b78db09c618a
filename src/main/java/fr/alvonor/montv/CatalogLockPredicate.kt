/*
 * Flags an item as locked when its lang is "XXX", or when its category is listed for the item's
 * kind in byKind.
 */
package fr.alvonor.montv

/**
 * An item with a null cat, or whose kind has no set, is locked only by the lang test.
 */
internal class CatalogLockPredicate(private val byKind: Map<Kind, HashSet<String>>) : (Item) -> Boolean {
        override fun invoke(it: Item): Boolean = it.lang == "XXX" ||
            (it.cat != null &&
            (byKind[it.kind]?.contains(it.cat) == true))
    }
