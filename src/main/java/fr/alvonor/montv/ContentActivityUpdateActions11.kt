/*
 * Calls Regions.setLiveAll with true for activity, then always returns true.
 */
package fr.alvonor.montv

internal class ContentActivityUpdateActions11(
    private val activity: ContentActivity,
) : () -> Boolean {
    override fun invoke(): Boolean {
        Regions.setLiveAll(activity, true)
        return true
    }
}
