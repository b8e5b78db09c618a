/*
 * Hides the unlock view, then refreshes the activity so its content is rebuilt.
 */
package fr.alvonor.montv

import android.view.View
import android.widget.TextView

class OnCreate8Unlock(private val unlock: TextView, private val activity: BrowseActivity) : () -> Unit {
    override fun invoke() { unlock.visibility = View.GONE; activity.refresh() }
}
