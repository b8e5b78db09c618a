package fr.alvonor.montv

import java.io.IOException

/** Socle partagé des sources « compte connecté » : chaque fournisseur fournit un jeton de
 *  rafraîchissement durable et le compte connecté. */
interface SourceConnexion {
    /** Identifiant de fournisseur. */
    val id: String

    /** Le fournisseur d'auth Google. */
    val google: GoogleAuth

    /** Jeton de rafraîchissement durable du compte connecté, ou null si non connecté. */
    fun jetonRafraichissement(): String?

    /** Compte connecté ou null si non connecté. */
    @Throws(SyncErreur::class, IOException::class)
    fun identite(): IdentiteGoogle?

    /** Oublie la connexion. */
    fun oublier()
}
