package fr.alvonor.montv

/**
 * Clé timestamp pour la fusion LWW de `DeclSync` dans `joindre`.
 */
internal object MergeJoindreDeclKey : Function1<DeclSync, Long> {
    /**
     * The declaration's t is given to Merge.lww as its first key.
     */
    override fun invoke(d: DeclSync): Long = d.t
}
