package fr.alvonor.montv

/** Vrai si au moins `minMs` se sont écoulées depuis la dernière tentative. */
object RetourPremierPlan {
    /**
     * A derniereTentative later than maintenant gives a negative gap, so false for any positive
     * minMs.
     */
    fun passageDu(
        maintenant: Long,
        derniereTentative: Long,
        minMs: Long,
    ): Boolean = maintenant - derniereTentative >= minMs
}
