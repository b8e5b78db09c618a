package fr.alvonor.montv

/**
 * Comparator décroissant sur le timestamp d'AvisPerdu, pour `calculerPerdus`.
 */
private class MergeCalculerPerdusDescending : Comparator<AvisPerdu> {
    /**
     * b is compared to a, so newer t comes first and ties return 0.
     */
    override fun compare(a: AvisPerdu, b: AvisPerdu): Int =
        b.t.compareTo(a.t)
}
