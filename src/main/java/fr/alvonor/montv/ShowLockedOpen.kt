/*
 * Stops the preview; VOD and series items show details, and other kinds open among their siblings.
 */
package fr.alvonor.montv

class ShowLockedOpen(private val activity: BrowseActivity) : (Item, List<Item>) -> Unit {
    override fun invoke(it: Item, sib: List<Item>) {
        activity.stopPreview(); if (it.kind == Kind.VOD || it.kind == Kind.SERIES) Actions.details(activity, it) else Actions.open(activity, it, sib)
    }
}
