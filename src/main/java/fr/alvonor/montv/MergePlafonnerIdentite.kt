/*
 * A stateless function object that returns its Long argument unchanged.
 */
package fr.alvonor.montv

internal object MergePlafonnerIdentite : (Long) -> Long {
    override fun invoke(v: Long) = v
}
