/*
 * Maps an item to the level from the held LangRule, which may be null.
 */
package fr.alvonor.montv

internal class LevelOf(val rule: LangRule) : (Item) -> Int?  {
    override fun invoke(i: Item) = rule.level(i)
}
