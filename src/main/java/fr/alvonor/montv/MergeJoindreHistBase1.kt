/*
 * Returns a HistSync's ts field as a Long, for use as a key.
 */
package fr.alvonor.montv

internal object MergeJoindreHistBase1 : Function1<HistSync, Long> {
    operator override fun invoke(it: HistSync): Long {
        return it.ts
    }
}
