/*
 * Decides whether a session's timestamps show it as expired at the time now.
 */
package fr.alvonor.montv

internal class PhoneSetupOuvrirSessionFiltre(private val now: Long, private val setup: PhoneSetup) : (LongArray) -> Boolean {
    /**
     * Returns true when the last activity (it[1]) is older than the inactivity limit, or the start
     * (it[0]) is older than the maximum lifetime. For example, with it = [0, 90000] and now =
     * 100000, it is idle for 10000 ms and 100000 ms old.
     */
    override fun invoke(it: LongArray): Boolean = now - it[1] > setup.SESSION_INACTIVE_MS || now - it[0] > setup.SESSION_MAX_MS
}
