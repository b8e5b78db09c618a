/*
 * Uses a String's hashCode as its sort key, so strings with equal hashes tie.
 */
package fr.alvonor.montv

internal object MergePlafEnsTri1 : kotlin.jvm.functions.Function1<String, Comparable<*>> {
    operator override fun invoke(it: String): Comparable<*> {
        return it.hashCode()
    }
}
