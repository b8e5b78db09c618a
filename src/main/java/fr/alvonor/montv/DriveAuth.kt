/*
 * Wraps GoogleAuth with the Drive file scope and adds identity reading from the ID token. Sign-in
 * state, the access token, the device-code flow and revocation are passed straight through.
 * identite gets a fresh ID token, decodes its payload, and logs and throws a REFUSE SyncErreur
 * when the claims fail the checks.
 */
package fr.alvonor.montv

import java.util.Base64

class DriveAuth(
    private val idClient: String,
    secretClient: String,
    stockage: StockageJeton,
    private val journal: JournalSynchro = JournalSynchro.MUET,
    base: GoogleBase = GoogleBase(),
    temps: Temps = TempsSysteme,
    annul: Annulation = Annulation.AUCUNE,
    surDate: ((String) -> Unit)? = null,
) {
    val google = GoogleAuth(idClient, secretClient, stockage, journal, base, temps, annul, surDate = surDate, portee = PORTEE)

    fun connecte(): Boolean = google.connecte()

    fun jetonAcces(): String? = google.jetonAcces()

    fun demanderCode(): CodeAppareil = google.demanderCode()

    fun attendreAutorisation(code: CodeAppareil): ResultatAttente = google.attendreAutorisation(code)

    fun deconnecter() = google.deconnecter()

    fun revoquer(): Boolean = google.revoquerJeton()

    fun identite(): IdentiteGoogle {
        val jwt = google.idJetonFrais()
        return lireIdentite(jwt) ?: run {
            journal.etape("auth-identite-invalide")
            throw SyncErreur(Genre.REFUSE, "auth-identite-invalide")
        }
    }

    /**
     * Needs exactly three dot-separated parts; the middle one is base64url-decoded as JSON, and
     * any decode or parse error gives null.
     */
    internal fun lireIdentite(jwt: String): IdentiteGoogle? {
        val seg = jwt.split('.')
        if (seg.size != 3) return null
        val claims = try {
            JsonLite.objet(String(Base64.getUrlDecoder().decode(seg[1]), Charsets.UTF_8))
        } catch (e: Exception) {
            null
        } ?: return null
        val iss = claims["iss"] as? String
        // The issuer must be Google's accounts host, with or without https, and the audience must
        // equal the client id or be a list that contains it.
        if (iss != "https://accounts.google.com" && iss != "accounts.google.com") return null
        val aud = claims["aud"]
        if (aud != idClient && !(aud is List<*> && idClient in aud)) return null
        // A missing or blank subject rejects the whole token, while a blank email only becomes
        // null.
        val sub = (claims["sub"] as? String)?.ifBlank { null } ?: return null
        val email = (claims["email"] as? String)?.ifBlank { null }
        val photo = (claims["picture"] as? String)?.takeIf { it.startsWith("https://") }
        return IdentiteGoogle(sub, email, photo, prenomSur(claims["given_name"]))
    }

    internal fun prenomSur(x: Any?): String? {
        val s = x as? String ?: return null
        // Drops control characters, collapses runs of whitespace and cuts to 40 characters, so "
        // Ana\n  Maria " becomes "Ana Maria"; an empty result gives null.
        val net = buildString { for (c in s) if (!c.isISOControl()) append(c) }
            .trim().replace(Regex("\\s+"), " ").take(40).trim()
        return net.ifEmpty { null }
    }

    private companion object {
        const val PORTEE = "openid email profile https://www.googleapis.com/auth/drive.file"
    }
}
