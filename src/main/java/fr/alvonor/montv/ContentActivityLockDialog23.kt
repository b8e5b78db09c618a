/*
 * Calls activity.setLock for cat with false when invoked.
 */
package fr.alvonor.montv

internal class ContentActivityLockDialog23(
    private val activity: ContentActivity,
    private val cat: Cat,
) : () -> Unit {
    override fun invoke() {
        activity.setLock(cat, false)
    }
}
