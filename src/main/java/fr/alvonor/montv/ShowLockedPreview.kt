/*
 * Stops any preview, then schedules a new one only for live items when preview and adultOk both
 * pass.
 */
package fr.alvonor.montv

class ShowLockedPreview(private val activity: BrowseActivity) : (Item, Int) -> Unit {
    override fun invoke(it: Item, i: Int) {
        activity.stopPreview()
        if (it.kind == Kind.LIVE && Store.preview(activity) && Catalog.adultOk(activity)) activity.schedulePreview(it)
    }
}
