/*
 * A stateless function object that returns false for every Long value.
 */
package fr.alvonor.montv

internal object MergePlafonnerFaux : (Long) -> Boolean {
    override fun invoke(v: Long) = false
}
