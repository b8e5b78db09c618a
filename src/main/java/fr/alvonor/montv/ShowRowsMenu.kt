/*
 * Stops any running preview, then shows the item's menu.
 */
package fr.alvonor.montv

class ShowRowsMenu(private val activity: BrowseActivity) : (Item) -> Unit {
    override fun invoke(it: Item) { activity.stopPreview(); Actions.menu(activity, it) }
}
