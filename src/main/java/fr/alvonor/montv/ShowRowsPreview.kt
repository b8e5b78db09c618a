/*
 * Stops any preview, then schedules one for live items when previews are enabled.
 */
package fr.alvonor.montv

class ShowRowsPreview(private val activity: BrowseActivity) : (Item, Int) -> Unit {
    override fun invoke(it: Item, i: Int) {
        activity.stopPreview()
        if (it.kind == Kind.LIVE && Store.preview(activity)) activity.schedulePreview(it)
    }
}
