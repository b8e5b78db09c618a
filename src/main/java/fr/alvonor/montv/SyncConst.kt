package fr.alvonor.montv

/** Constantes du moteur : version de schéma, avance maximale admise. */
object SyncConst {
    /**
     * Schema version 1; as a const val it is inlined at every use.
     */
    const val SCHEMA = 1

    // Avance maximale admise, en millisecondes (24 h).
    const val AVANCE_MAX_MS = 86_400_000L
}
