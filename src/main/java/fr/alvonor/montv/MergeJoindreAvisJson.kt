package fr.alvonor.montv

/** Sélecteur JSON secondaire de `AvisSync` utilisé dans `joindreAvis`. */
internal object MergeJoindreAvisJson : Function1<AvisSync, String> {
    /**
     * Serializes the whole avis via avisVersJson, so every field affects this key.
     */
    override fun invoke(a: AvisSync): String = JsonMini.ecrire(FormatSync.avisVersJson(a))
}
