/*
 * Returns a FavSync's t field as a Long, for use as a key.
 */
package fr.alvonor.montv

internal object MergeJoindreFav1 : Function1<FavSync, Long> {
    operator override fun invoke(it: FavSync): Long {
        return it.t
    }
}
