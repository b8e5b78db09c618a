package fr.alvonor.montv

/** Compteurs d'utilisation, du plus grand au plus petit. */
private class ChUseCountDescending : Comparator<Map.Entry<String, Int>> {
    /**
     * Arguments are swapped so larger counts sort first; equal counts compare as 0.
     */
    override fun compare(a: Map.Entry<String, Int>, b: Map.Entry<String, Int>): Int =
        compareValues(b.value, a.value)
}
