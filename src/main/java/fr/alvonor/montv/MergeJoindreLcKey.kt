package fr.alvonor.montv

/**
 * Clé timestamp pour la fusion LWW de `LcSync` dans `joindre`.
 */
internal object MergeJoindreLcKey : Function1<LcSync, Long> {
    /**
     * Returns the LcSync's t as the first key for Merge.lww.
     */
    override fun invoke(c: LcSync): Long = c.t
}
