/*
 * Key selector that returns an item's id.
 */
package fr.alvonor.montv

internal object ItemIdSecond : (Item) -> String  {
    override fun invoke(it: Item) = it.id
}
