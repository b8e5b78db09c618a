/*
 * Holds a position, duration and timestamp, plus optional text fields and extras.
 */
package fr.alvonor.montv

/**
 * Only pos, dur and ts have no defaults.
 */
data class HistSync(
    val pos: Long, val dur: Long, val ts: Long,
    val ep: String? = null, val titre: String? = null,
    val genre: String? = null, val cat: String? = null,
    val retire: Long = 0,
    val extra: Map<String, JV> = emptyMap(),
)
