/*
 * Turns the kind of an option row on or off through Regions and always reports success.
 */
package fr.alvonor.montv

internal class ContentActivityAdapterOnBindViewHolder11(
    private val activity: ContentActivity,
    private val row: ContentActivity.Row,
    private val now: Boolean,
) : () -> Boolean {
    override fun invoke(): Boolean {
        // The cast fails with ClassCastException unless row is an Opt; the passed flag is !now.
        Regions.setKindOn(activity, (row as ContentActivity.Opt).kind, !now)
        return true
    }
}
