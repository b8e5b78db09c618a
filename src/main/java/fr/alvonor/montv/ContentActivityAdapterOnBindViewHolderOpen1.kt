/*
 * Forwards a click on a group holder to activity.toggle, using the holder's current adapter
 * position.
 */
package fr.alvonor.montv

internal class ContentActivityAdapterOnBindViewHolderOpen1(
    private val view: ContentActivity.GroupVH,
    private val activity: ContentActivity,
) : () -> Unit {
    override fun invoke() {
        val position = view.bindingAdapterPosition
        // -1 means the holder has no adapter position, so nothing is toggled.
        if (position != -1) {
            activity.toggle(position)
        }
    }
}
