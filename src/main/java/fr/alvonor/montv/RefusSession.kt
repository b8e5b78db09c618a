package fr.alvonor.montv

/**
 * Faut-il fermer la session après un refus ?
 *
 * Oui si l'accès est révoqué, ou si un refus se termine par « -401 »
 * alors que la session a déjà servi (`dejaServi`).
 */
object RefusSession {
    fun fermee(
        genre: Genre,
        code: String,
        dejaServi: Boolean,
    ): Boolean {
        // Revocation closes the session whatever the code or prior use.
        if (genre == Genre.REVOQUE) return true
        // A "-401" refusal before any use keeps the session open.
        return dejaServi && genre == Genre.REFUSE && code.endsWith("-401")
    }
}
