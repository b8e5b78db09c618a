package fr.alvonor.montv

/** Référence liée à `Merge.joindreHist`, utilisée dans `joindre`. */
private class MergeJoindreHistRef(private val receiver: Merge) : Function2<HistSync, HistSync, HistSync> {
    /**
     * Forwards both history entries to joindreHist in their given order.
     */
    override fun invoke(x: HistSync, y: HistSync): HistSync =
        with(receiver) { joindreHist(x, y) }
}
