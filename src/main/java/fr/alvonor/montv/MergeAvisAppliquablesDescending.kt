package fr.alvonor.montv

/**
 * Comparator décroissant sur le timestamp d'AvisSync des entrées, pour `avisAppliquables`.
 */
private class MergeAvisAppliquablesDescending<K> : Comparator<Map.Entry<K, AvisSync>> {
    /**
     * Arguments are swapped so the largest t sorts first, and equal t returns 0.
     */
    override fun compare(a: Map.Entry<K, AvisSync>, b: Map.Entry<K, AvisSync>): Int =
        b.value.t.compareTo(a.value.t)
}
