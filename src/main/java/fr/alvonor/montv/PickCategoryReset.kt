/*
 * Clears category and query, restores the default button label, then refreshes.
 */
package fr.alvonor.montv

class PickCategoryReset(private val activity: BrowseActivity) : () -> Unit {
    override fun invoke() {
        activity.catId = null; activity.query = ""; activity.catBtn.text = activity.catDefault(); activity.refresh()
    }
}
