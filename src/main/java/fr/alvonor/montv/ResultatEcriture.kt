package fr.alvonor.montv

/** Issue d'une écriture. */
enum class ResultatEcriture { ENVOYE, INCHANGE, EN_ATTENTE }
