/*
 * Holds one episode's season, number, title, URL, optional poster and duration in milliseconds,
 * which defaults to zero.
 */
package fr.alvonor.montv

data class Episode(
    val season: Int,
    val num: Int,
    val title: String,
    val url: String,
    val poster: String?,
    val durMs: Long = 0L
)
