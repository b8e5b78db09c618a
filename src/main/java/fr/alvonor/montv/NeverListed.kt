/*
 * Predicate that returns false for every item.
 */
package fr.alvonor.montv

internal object NeverListed : (Item)-> Boolean  {
    override fun invoke(it: Item) = false
}
