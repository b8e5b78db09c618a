/*
 * Runs work, recounts groups, then posts one update to the UI thread, where results apply only
 * while the activity is alive and its gen still equals g.
 */
package fr.alvonor.montv

internal class ContentActivityBulk1(
    private val work: () -> Boolean,
    private val activity: ContentActivity,
    private val groups: List<Group>,
    private val g: Int,
    private val reorder: Boolean,
) : () -> Unit {
    override fun invoke() {
        val ok = try {
            work()
        } catch (e: Throwable) {
            true
        }
        // If counting throws, counts is null and the activity keeps its previous shownCount and
        // catState.
        val counts = try {
            activity.countAll(groups)
        } catch (e: Throwable) {
            null
        }
        activity.runOnUiThread {
            // A gen different from g marks this result as stale, so every update below is skipped.
            if (!activity.dead() && g == activity.gen) {
                if (counts != null) {
                    activity.shownCount = counts.first
                    activity.catState = counts.second
                }
                // A false result from work shows the toast; shownCount and catState are still
                // updated first.
                if (!ok) {
                    Actions.toast(activity,
                        s(activity,
                            R.string.content_toast_une_langue
                        )
                    )
                }
                // With reorder the row list is rebuilt; otherwise every existing row is redrawn in
                // place.
                if (reorder) {
                    activity.rebuild(true, false)
                } else {
                    activity.adapter.notifyItemRangeChanged(0, activity.rows.size)
                }
                activity.refreshSummary()
            }
        }
    }
}
