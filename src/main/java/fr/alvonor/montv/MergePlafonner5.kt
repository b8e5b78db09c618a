/*
 * Tests for retire above zero with ts not past it; for example, ts 5 with retire 8 gives true,
 * while retire 0 gives false.
 */
package fr.alvonor.montv

internal object MergePlafonner5 : kotlin.jvm.functions.Function1<HistSync, Boolean> {
    operator override fun invoke(it: HistSync): Boolean {
        return it.retire > 0L && it.ts <= it.retire
    }
}
