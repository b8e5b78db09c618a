package fr.alvonor.montv

/** Référence liée à `Merge.joindreAvis`, utilisée dans `joindre`. */
private class MergeJoindreAvisRef(private val receiver: Merge) : Function2<AvisSync, AvisSync, AvisSync> {
    /**
     * Delegates to joindreAvis on the captured receiver, keeping x and y in order.
     */
    override fun invoke(x: AvisSync, y: AvisSync): AvisSync =
        with(receiver) { joindreAvis(x, y) }
}
