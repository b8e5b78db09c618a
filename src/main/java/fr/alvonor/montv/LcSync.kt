package fr.alvonor.montv

/**
 * Valeur synchronisée [v], datée par [t], avec ses champs annexes [extra]
 * (vides par défaut).
 */
data class LcSync(val v: String, val t: Long, val extra: Map<String, JV> = emptyMap())
