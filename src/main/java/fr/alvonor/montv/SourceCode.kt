package fr.alvonor.montv

import java.io.IOException

/**
 * Source de connexion « code » : délègue l'identité à [DriveAuth] et garde le jeton de rafraîchissement dans [memoire].
 */
class SourceCode(private val auth: DriveAuth, private val memoire: StockageJeton?) : SourceConnexion {

    override val id: String = "code"
    override val google: GoogleAuth get() = auth.google

    @Throws(SyncErreur::class, IOException::class)
    override fun identite(): IdentiteGoogle = auth.identite()
    override fun jetonRafraichissement(): String? = memoire?.lire()
    override fun oublier() {
        // Each step is wrapped separately so a failed sign-out still erases the stored token.
        runCatching { auth.deconnecter() }
        runCatching { memoire?.effacer() }
    }
}
