/*
 * Marks the local-content and past-tastes parcours as done for the adopted profile. It then stores
 * the adopted id, a reset attempt counter and the reception timestamp in preferences, and returns
 * the result of the synchronous commit.
 */
package fr.alvonor.montv

import android.content.Context
import android.content.SharedPreferences

        // Geste 6 : ouvrir l'attente de réception de l'identité.
internal class ReprendreAdoptionGeste6(
    private val contexte: Context,
    private val adoption: ReferenceParcours.Adoption,
    private val prefs: SharedPreferences,
    private val ancienMemo: String?,
) : () -> Boolean {
    override fun invoke(): Boolean {
        // Failures from validerParcours are swallowed, so the preferences are still written.
        runCatching {
            Store.validerParcours(
                contexte,
                ParcoursMarqueurs.Quoi.CONTENU_LOCAL,
                profil = adoption.id,
            )
            Store.validerParcours(
                contexte,
                ParcoursMarqueurs.Quoi.GOUTS_PASSES,
                profil = adoption.id,
            )
        }
        val editor =
            prefs.edit()
                .putString("gdProfil", adoption.id)
                .putLong("syncTentative", 0L)
        // The previous profile and its motif are stored only when a previous id was given.
        ancienMemo?.let { ancien ->
            editor
                .putString("syncAncienProfil", ancien)
                .putString("syncAncienMotif", adoption.motif)
        }
        adoption.g?.let { ref -> editor.putString("gdRefVue", ref) }
        editor
            .putLong("gdReceptionAttendue", System.currentTimeMillis())
            .putString("syncNote", "alignement-reception")
        return editor.commit()
    }
}
