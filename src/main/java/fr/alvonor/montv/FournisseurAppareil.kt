package fr.alvonor.montv

import android.app.Activity
import android.content.Context

/**
 * « Compte de l'appareil » : porte réservée, jamais offerte. Son obtention rend toujours
 * Indisponible et la demande de jeton échoue.
 */
object FournisseurAppareil : FournisseurJeton {
    override val id = "appareil"

    /**
     * Always returns Indisponible, whatever the arguments, and never calls surCode.
     */
    override fun obtenir(
        c: Context, hote: Activity?, annul: Annulation, surCode: (CodeAppareil) -> Unit,
    ): IssueJeton = IssueJeton.Indisponible

    @Throws(SyncErreur::class)
    override fun jetonAcces(c: Context): String =
        throw SyncErreur(Genre.AUTRE, "fournisseur-appareil-ferme")

    override fun oublier(c: Context) = Sync.deconnecter(c)
    /**
     * There is nothing to invalidate, so this does nothing.
     */
    override fun invalider(c: Context, jeton: String) = Unit
    override fun offert(c: Context) = false
}
