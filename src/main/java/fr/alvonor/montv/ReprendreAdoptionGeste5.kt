/*
 * Runs Sync.importerAutresProfils for the adopted profile id, passing the cancellation object and
 * the optional journal through unchanged.
 */
package fr.alvonor.montv

import android.content.Context

        // Geste 5 : importer les éventuels autres profils.
internal class ReprendreAdoptionGeste5(
    private val contexte: Context,
    private val adoption: ReferenceParcours.Adoption,
    private val annul: Annulation,
    private val journal: Sync.Journal?,
) : () -> Unit {
    /**
     * Exceptions from the import are not caught here, so they reach the caller.
     */
    override fun invoke() =
            Sync.importerAutresProfils(
                contexte,
                adoption.id,
                annul,
                journal,
            )
}
