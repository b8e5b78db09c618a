/*
 * Calls Regions.setLangAll with false for activity, then always returns true.
 */
package fr.alvonor.montv

internal class ContentActivityUpdateActions41(
    private val activity: ContentActivity,
) : () -> Boolean {
    override fun invoke(): Boolean {
        Regions.setLangAll(activity, false)
        return true
    }
}
