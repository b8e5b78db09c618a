/*
 * Sort-key selector that returns an episode's num as a Comparable.
 */
package fr.alvonor.montv

internal object EpisodeNum : (Episode) -> Comparable<*>  {
    override fun invoke(it: Episode) = it.num
}
