package fr.alvonor.montv

/**
 * Erreur de synchronisation : [genre] classe l'erreur, [code] l'identifie et sert de message.
 */
class SyncErreur(val genre: Genre, val code: String) : Exception(code)
