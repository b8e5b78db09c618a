/*
 * Calls activity.setLock for cat with true when invoked.
 */
package fr.alvonor.montv

internal class ContentActivityLockDialog21(
    private val activity: ContentActivity,
    private val cat: Cat,
) : () -> Unit {
    override fun invoke() {
        activity.setLock(cat, true)
    }
}
