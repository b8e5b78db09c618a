/*
 * Maps an item to the item chosen by rule.select, or to null.
 */
package fr.alvonor.montv

internal class TitleSelector(val rule: LangRule) : (Item) -> Item?  {
    override fun invoke(it: Item) = rule.select(it)
}
