package fr.alvonor.montv

/** File de lecture en cours. */
object Queue {
    /**
     * Single shared instance; entries and index are set independently.
     */
    var entries: List<Entry> = emptyList()
    var index = 0
    /** Position de départ en millisecondes. */
    var startMs = 0L
}
