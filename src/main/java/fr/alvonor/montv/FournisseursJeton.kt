package fr.alvonor.montv

import android.content.Context

/**
 * Liste des fournisseurs de jeton proposés, dans l'ordre d'affichage.
 */
object FournisseursJeton {

    /** Ouverture de la porte « Compte de l'appareil ». */
    const val COMPTE_APPAREIL_OUVERT = false

    /**
     * List order is display order. FournisseurAppareil.offert always returns false, so it is
     * always filtered out.
     */
    fun offerts(c: Context): List<FournisseurJeton> =
        listOf(FournisseurAppareil, FournisseurCode).filter { it.offert(c) }
}
