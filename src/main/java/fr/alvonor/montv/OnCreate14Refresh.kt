/*
 * Callback that simply asks the activity to refresh its content.
 */
package fr.alvonor.montv

class OnCreate14Refresh(private val activity: BrowseActivity) : () -> Unit {
    override fun invoke() { activity.refresh() }
}
