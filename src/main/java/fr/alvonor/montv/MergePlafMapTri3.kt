/*
 * Gives a map entry its own key as the sort key, cast to a nullable Comparable.
 */
package fr.alvonor.montv

internal object MergePlafMapTri3 : kotlin.jvm.functions.Function1<Map.Entry<Any?, Any?>, Comparable<*>?> {
    operator override fun invoke(it: Map.Entry<Any?, Any?>): Comparable<*>? {
        return it.key as Comparable<*>?
    }
}
