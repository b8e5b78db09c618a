package fr.alvonor.montv

/**
 * Clé JSON secondaire pour la fusion LWW de `DeclSync` dans `joindre`.
 */
internal object MergeJoindreDeclJson : Function1<DeclSync, String> {
    /**
     * Full JSON serialization of the declaration, so every field affects this key.
     */
    override fun invoke(d: DeclSync): String = JsonMini.ecrire(FormatSync.declVersJson(d))
}
