/*
 * Passes list to Regions.setCatsOn with true for activity, then always returns true.
 */
package fr.alvonor.montv

internal class ContentActivityUpdateActions51(
    private val activity: ContentActivity,
    private val list: List<Cat>,
) : () -> Boolean {
    override fun invoke(): Boolean {
        Regions.setCatsOn(activity, list, true)
        return true
    }
}
