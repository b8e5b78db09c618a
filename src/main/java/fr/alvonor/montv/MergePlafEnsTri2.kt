/*
 * Uses the String itself as its sort key, which gives natural character-by-character order.
 */
package fr.alvonor.montv

internal object MergePlafEnsTri2 : kotlin.jvm.functions.Function1<String, Comparable<*>> {
    operator override fun invoke(it: String): Comparable<*> {
        return it
    }
}
