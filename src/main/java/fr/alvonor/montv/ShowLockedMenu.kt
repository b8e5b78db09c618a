/*
 * Stops any running preview before showing the item's menu.
 */
package fr.alvonor.montv

class ShowLockedMenu(private val activity: BrowseActivity) : (Item) -> Unit {
    override fun invoke(it: Item) { activity.stopPreview(); Actions.menu(activity, it) }
}
