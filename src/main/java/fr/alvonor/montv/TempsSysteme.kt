/*
 * Implements Temps on the system clock; dormir sleeps in slices of at most 250 ms and checks the
 * Annulation between slices.
 */
package fr.alvonor.montv

/** Temps réel (production). Sommeil interruptible (tranches), annulable via [Annulation]. */
object TempsSysteme : Temps {
    override fun maintenantMs(): Long = System.currentTimeMillis()

    @Throws(SyncErreur::class)
    override fun dormir(ms: Long, annul: Annulation) {
        var reste = ms
        while (reste > 0) {
            annul.verifier()
            val tranche = minOf(250L, reste)
            try {
                Thread.sleep(tranche)
            } catch (e: InterruptedException) {
                // A thread interrupt ends the wait as a cancellation of genre ANNULE.
                throw SyncErreur(Genre.ANNULE, "annule")
            }
            reste -= tranche
        }
        annul.verifier()
    }
}
