package fr.alvonor.montv

/**
 * Fusion LWW de deux `DeclSync` dans `joindre`.
 * Utilise les singletons `MergeJoindreDeclKey` et `MergeJoindreDeclJson`.
 */
private object MergeJoindreDecl : Function2<DeclSync, DeclSync, DeclSync> {
    /**
     * Both selectors are singletons, so no selector is allocated per merge.
     */
    override fun invoke(x: DeclSync, y: DeclSync): DeclSync =
        Merge.lww(x, y, MergeJoindreDeclKey, MergeJoindreDeclJson)
}
