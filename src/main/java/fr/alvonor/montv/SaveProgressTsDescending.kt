package fr.alvonor.montv

/** Tri de l'historique de progression, récents d'abord. */
internal class SaveProgressTsDescending : Comparator<Hist> {
    /**
     * Comparing b to a gives descending ts, so the newest entry comes first.
     */
    override fun compare(a: Hist, b: Hist): Int = compareValues(b.ts, a.ts)
}
