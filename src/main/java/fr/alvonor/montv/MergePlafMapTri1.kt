/*
 * Gives a map entry a sort key of 1 when protege accepts its value and 0 otherwise, so an
 * ascending sort puts unprotected entries first.
 */
package fr.alvonor.montv

internal class MergePlafMapTri1<V, K>(private val protege: kotlin.jvm.functions.Function1<V, Boolean>) : kotlin.jvm.functions.Function1<Map.Entry<K, V>, Comparable<*>> {
    operator override fun invoke(it: Map.Entry<K, V>): Comparable<*> {
        return if (protege.invoke(it.value)) 1 else 0
    }
}
