/*
 * Maps a list of items to the result of Catalog.group for that list.
 */
package fr.alvonor.montv

internal object GroupedPage : (List<Item>) -> List<Item> {
    override fun invoke(s: List<Item>) = Catalog.group(s)
}
