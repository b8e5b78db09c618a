package fr.alvonor.montv

/**
 * SEAM de LOG de la synchro, SANS dépendance Android. On lui passe UN code
 * stable d'échec.
 */
interface SyncJournal {
    /**
     * Only a code string crosses this seam, so implementations need no Android types.
     */
    fun code(code: String)
}
