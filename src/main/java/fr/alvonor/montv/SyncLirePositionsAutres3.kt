/*
 * Predicate that is true for an Etat whose t is strictly below limiteAge.
 */
package fr.alvonor.montv

internal class SyncLirePositionsAutres3(private val limiteAge: Long) : (SyncPositions.Etat) -> Boolean {
        override fun invoke(it: SyncPositions.Etat): Boolean = it.t < limiteAge
    }
