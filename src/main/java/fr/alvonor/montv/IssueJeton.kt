/*
 * Closed set of token-request outcomes: six fixed singletons, plus Echec, which carries a failure
 * code string.
 */
package fr.alvonor.montv

/**
 * Issue d'une demande de jeton.
 */
sealed class IssueJeton {
    object Autorise : IssueJeton()
    object Expire : IssueJeton()
    object Indisponible : IssueJeton()
    object Refuse : IssueJeton()
    object Annule : IssueJeton()
    object Reseau : IssueJeton()
    class Echec(val code: String) : IssueJeton()
}
