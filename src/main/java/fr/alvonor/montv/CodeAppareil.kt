package fr.alvonor.montv

/**
 * Code d'appareil Google : le code à saisir, l'adresse où le saisir, le code interne d'attente,
 * sa durée de vie et l'intervalle d'interrogation (en secondes).
 */
data class CodeAppareil(
    val codeUtilisateur: String,
    val adresse: String,
    val codeAppareil: String,
    val expireEnS: Long,
    val intervalleS: Long,
)
