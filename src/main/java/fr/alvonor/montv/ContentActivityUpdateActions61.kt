/*
 * Passes list to Regions.setCatsOn with false for activity, then always returns true.
 */
package fr.alvonor.montv

internal class ContentActivityUpdateActions61(
    private val activity: ContentActivity,
    private val list: List<Cat>,
) : () -> Boolean {
    override fun invoke(): Boolean {
        Regions.setCatsOn(activity, list, false)
        return true
    }
}
