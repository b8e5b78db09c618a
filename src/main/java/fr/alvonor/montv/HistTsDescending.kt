package fr.alvonor.montv

/** Tri de l'historique, récents d'abord. */
internal class HistTsDescending : Comparator<Hist> {
    /**
     * Swapping b and a puts larger ts first, e.g. 200 before 100.
     */
    override fun compare(a: Hist, b: Hist): Int = compareValues(b.ts, a.ts)
}
