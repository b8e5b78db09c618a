/*
 * Calls Regions.setLangAll with true for activity, then always returns true.
 */
package fr.alvonor.montv

internal class ContentActivityUpdateActions31(
    private val activity: ContentActivity,
) : () -> Boolean {
    override fun invoke(): Boolean {
        Regions.setLangAll(activity, true)
        return true
    }
}
