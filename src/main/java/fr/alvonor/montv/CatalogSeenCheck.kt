/*
 * Tells whether an item, or any of its alts, was already seen, under either of two keys.
 */
package fr.alvonor.montv

import java.util.HashSet

internal class CatalogSeenCheck(private val keys: HashSet<String>, private val titles: HashSet<String>) : (Item) -> Boolean {
        override fun invoke(i: Item): Boolean = (listOf(i) + i.alts).any {
            // For example, kind VOD with id 42 gives "VOD:42", and the second key uses the title
            // run through Catalog.norm.
            val key = "${it.kind.name}:${it.id}"
            val name = "${it.kind.name}:${Catalog.norm(it.title)}"
            // The local sets are checked before the shared Seen store.
            key in keys || name in titles || Seen.hasKey(key) || Seen.hasTitle(name)
        }
    }
