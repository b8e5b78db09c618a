package fr.alvonor.montv

/** Sélecteur timestamp de `AvisSync` utilisé dans `joindreAvis`. */
internal object MergeJoindreAvisKey : Function1<AvisSync, Long> {
    /**
     * Returns t as the timestamp key that joindreAvis compares.
     */
    override fun invoke(a: AvisSync): Long = a.t
}
