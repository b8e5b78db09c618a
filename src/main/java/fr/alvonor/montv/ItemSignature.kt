/*
 * Builds an item signature from its kind name followed directly by its id.
 */
package fr.alvonor.montv

object ItemSignature : (Item) -> CharSequence {
    override fun invoke(it: Item): CharSequence = it.kind.name + it.id
}
