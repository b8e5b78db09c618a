package fr.alvonor.montv

/**
 * SEAM de PERSISTANCE de la synchro, SANS dépendance Android. Les clés sont
 * passées par l'appelant.
 */
interface SyncPrefs {
    /**
     * Only Long values pass through this seam.
     */
    fun lireLong(cle: String, defaut: Long): Long
    fun ecrireLong(cle: String, v: Long)
}
