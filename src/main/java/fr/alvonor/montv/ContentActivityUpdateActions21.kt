/*
 * Calls Regions.setLiveAll with false for activity, then always returns true.
 */
package fr.alvonor.montv

internal class ContentActivityUpdateActions21(
    private val activity: ContentActivity,
) : () -> Boolean {
    override fun invoke(): Boolean {
        Regions.setLiveAll(activity, false)
        return true
    }
}
