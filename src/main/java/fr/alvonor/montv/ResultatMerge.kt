/*
 * Holds a merge's outcome: new state, read-only flag, ignored count, losses, capped entries,
 * change flag.
 */
package fr.alvonor.montv

class ResultatMerge(
    val etat: EtatSync,
    val lectureSeule: Boolean,
    val ignores: Int,
    val perdus: List<AvisPerdu>,
    val plafonnes: Map<String, List<String>>,
    val change: Boolean,
)
