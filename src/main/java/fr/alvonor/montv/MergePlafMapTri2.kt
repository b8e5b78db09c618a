/*
 * Gives a map entry the result of t on its value as its sort key; a non-null result that is not
 * Comparable fails the cast.
 */
package fr.alvonor.montv

internal class MergePlafMapTri2<V, K>(private val t: kotlin.jvm.functions.Function1<V, Any?>) : kotlin.jvm.functions.Function1<Map.Entry<K, V>, Comparable<*>?> {
    operator override fun invoke(it: Map.Entry<K, V>): Comparable<*>? {
        return t.invoke(it.value) as Comparable<*>?
    }
}
