/*
 * Refreshes the activity only while its kind is "FAV"; otherwise it does nothing.
 */
package fr.alvonor.montv

class BindFlatGridRefresh(private val activity: BrowseActivity) : () -> Unit {
    override fun invoke() { if (activity.kind == "FAV") activity.refresh() }
}
