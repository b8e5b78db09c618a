/*
 * Returns a HistSync's ts field as a Long.
 */
package fr.alvonor.montv

internal object MergePlafonner6 : kotlin.jvm.functions.Function1<HistSync, Long> {
    operator override fun invoke(it: HistSync): Long {
        return it.ts
    }
}
