package fr.alvonor.montv

/**
 * Fusion LWW de deux `LcSync` dans `joindre`.
 * Utilise les singletons `MergeJoindreLcKey` et `MergeJoindreLcJson`.
 */
private object MergeJoindreLc : Function2<LcSync, LcSync, LcSync> {
    /**
     * Reuses singleton selectors; x and y are passed to lww unchanged.
     */
    override fun invoke(x: LcSync, y: LcSync): LcSync =
        Merge.lww(x, y, MergeJoindreLcKey, MergeJoindreLcJson)
}
