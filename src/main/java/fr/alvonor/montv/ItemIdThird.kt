/*
 * Key selector that returns an item's id.
 */
package fr.alvonor.montv

internal object ItemIdThird : (Item) -> String  {
    override fun invoke(it: Item) = it.id
}
