/*
 * Closed set of outcomes for an authorization wait; only Echec carries data, a code.
 */
package fr.alvonor.montv

/** Issue d'une attente d'autorisation. */
sealed class ResultatAttente {
    object Autorise : ResultatAttente()

    object Refuse : ResultatAttente()

    object Expire : ResultatAttente()

    object Annule : ResultatAttente()

    class Echec(
        val code: String,
    ) : ResultatAttente()
}
