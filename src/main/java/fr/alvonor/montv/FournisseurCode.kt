/*
 * Pairs a device by code: obtenir asks Sync for a code, passes it to surCode for display, then
 * waits on Sync until pairing ends and maps the result to an IssueJeton. Failures while requesting
 * the code go through enIssue, which, like the wait result, reports the codes "enfant" and
 * "config-absente" as Indisponible. The access token, invalidation and logout are all delegated to
 * Sync.
 */
package fr.alvonor.montv

import android.app.Activity
import android.content.Context
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/**
 * « Appairer un appareil » par code : offert quand Sync est disponible et qu'aucun profil
 * enfant n'est actif.
 */
object FournisseurCode : FournisseurJeton {

    override val id = "code"

    override fun offert(c: Context): Boolean = Sync.disponible() && !Profils.enfantActif(c)

    @Throws(
        SyncErreur::class, IOException::class, InvalidAlgorithmParameterException::class,
        InvalidKeyException::class, NoSuchAlgorithmException::class, BadPaddingException::class,
        IllegalBlockSizeException::class, NoSuchPaddingException::class,
    )
    override fun obtenir(
        c: Context, hote: Activity?, annul: Annulation,
        surCode: (CodeAppareil) -> Unit,
    ): IssueJeton {
        val code = try {
            Sync.demanderCode(c, annul)
        } catch (e: SyncErreur) {
            // A failure to get a code returns at once, so surCode is never called and no wait
            // starts.
            return enIssue(e)
        }
        // surCode runs before the wait so the code can be shown while Sync.attendre waits on the
        // outcome.
        surCode(code)
        return when (val r = Sync.attendre(c, code, annul)) {
            is ResultatAttente.Autorise -> IssueJeton.Autorise
            is ResultatAttente.Refuse -> IssueJeton.Refuse
            is ResultatAttente.Expire -> IssueJeton.Expire
            is ResultatAttente.Annule -> IssueJeton.Annule
            is ResultatAttente.Echec ->
                // profil enfant ou configuration absente : le fournisseur est indisponible
                if (r.code == "enfant" || r.code == "config-absente") IssueJeton.Indisponible
                else IssueJeton.Echec(r.code)
        }
    }

    private fun enIssue(e: SyncErreur): IssueJeton = when (e.genre) {
        Genre.ANNULE -> IssueJeton.Annule
        // Network, server and quota failures are reported alike as Reseau, with their codes
        // dropped; other genres keep their code in Echec.
        Genre.RESEAU, Genre.SERVEUR, Genre.QUOTA -> IssueJeton.Reseau
        // profil enfant ou configuration absente : le fournisseur est indisponible
        else -> if (e.code == "enfant" || e.code == "config-absente") IssueJeton.Indisponible
                else IssueJeton.Echec(e.code)
    }

    override fun jetonAcces(c: Context): String = Sync.jetonAccesCode(c)

    override fun invalider(c: Context, jeton: String) = Sync.invaliderJetonCode(c, jeton)

    override fun oublier(c: Context) = Sync.deconnecter(c)
}
