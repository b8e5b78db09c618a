package fr.alvonor.montv

/**
 * Source de temps injectable : horloge courante et attente annulable via [Annulation].
 */
interface Temps {
    fun maintenantMs(): Long

    /**
     * The wait can end with SyncErreur instead of returning normally, for example when annul is
     * cancelled.
     */
    @Throws(SyncErreur::class)
    fun dormir(ms: Long, annul: Annulation)
}
