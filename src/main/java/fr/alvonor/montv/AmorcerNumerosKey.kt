/*
 * Maps an item to its grouping key by delegating to Regions.keyOf.
 */
package fr.alvonor.montv

object AmorcerNumerosKey : (Item) -> String {
    override fun invoke(it: Item): String = Regions.keyOf(it)
}
