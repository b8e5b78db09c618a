/*
 * Tests whether a FavSync's on flag is false.
 */
package fr.alvonor.montv

internal object MergePlafonner3 : kotlin.jvm.functions.Function1<FavSync, Boolean> {
    operator override fun invoke(it: FavSync): Boolean {
        return !it.on
    }
}
