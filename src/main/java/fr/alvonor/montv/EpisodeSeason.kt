/*
 * Sort-key selector that returns an episode's season as a Comparable.
 */
package fr.alvonor.montv

internal object EpisodeSeason : (Episode) -> Comparable<*>  {
    override fun invoke(it: Episode) = it.season
}
