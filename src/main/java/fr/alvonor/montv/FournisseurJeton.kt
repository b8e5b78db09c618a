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
 * Porte d'obtention du jeton de lecture Cloud : obtention, jeton d'accès, invalidation et
 * oubli de la session.
 */
interface FournisseurJeton {
    /**
     * Values in use are "appareil" and "code".
     */
    val id: String

    /**
     * Obtient un jeton. Le code à afficher éventuel est transmis par [surCode] ; [hote] est
     * l'activité d'affichage, les fournisseurs qui n'en ont pas besoin l'ignorent.
     */
    @Throws(
        SyncErreur::class, IOException::class, InvalidAlgorithmParameterException::class,
        InvalidKeyException::class, NoSuchAlgorithmException::class, BadPaddingException::class,
        IllegalBlockSizeException::class, NoSuchPaddingException::class,
    )
    /**
     * Normal outcomes, including refusal, expiry and cancellation, come back as IssueJeton. The
     * listed exceptions may still escape.
     */
    fun obtenir(c: Context, hote: Activity?, annul: Annulation,
                surCode: (CodeAppareil) -> Unit): IssueJeton

    /** Jeton d'accès courant. */
    @Throws(SyncErreur::class)
    fun jetonAcces(c: Context): String

    /** Signale le rejet de [jeton]. */
    fun invalider(c: Context, jeton: String)

    /** Oublie la session (déconnexion). */
    fun oublier(c: Context)

    /** Le fournisseur est-il proposé pour ce contexte et ce profil ? */
    fun offert(c: Context): Boolean
}
