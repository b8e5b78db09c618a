package fr.alvonor.montv

/** Groupes cachés triés sur leur nom (second), sans tenir compte de la casse. */
internal class ChHiddenNameOrder : Comparator<Pair<String, String>> {
    /**
     * Only second is compared; "abc" and "ABC" compare equal whatever first holds.
     */
    override fun compare(a: Pair<String, String>, b: Pair<String, String>): Int =
        compareValues(a.second.lowercase(), b.second.lowercase())
}
