package fr.alvonor.montv

/**
 * Clé JSON secondaire pour la fusion LWW de `LcSync` dans `joindre`.
 */
internal object MergeJoindreLcJson : Function1<LcSync, String> {
    /**
     * Serializes the whole LcSync via lcVersJson, so every field shapes the key.
     */
    override fun invoke(c: LcSync): String = JsonMini.ecrire(FormatSync.lcVersJson(c))
}
