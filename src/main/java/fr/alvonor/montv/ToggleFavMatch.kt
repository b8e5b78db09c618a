/*
 * Matches an item with the same kind and id; the title and all other fields are ignored.
 */
package fr.alvonor.montv

internal class ToggleFavMatch(private val item: Item) : (Item) -> Boolean {
    override fun invoke(f: Item): Boolean = f.kind == item.kind && f.id == item.id
}
