/*
 * Opens the item with a one-item sibling list and the flag set to true.
 */
package fr.alvonor.montv

class LiveMenuOpen(private val activity: BrowseActivity) : (Item) -> Unit {
    override fun invoke(v: Item) { Actions.open(activity, v, listOf(v), true) }
}
