package fr.alvonor.montv

/** Avis tel qu'échangé entre appareils : v, t, d et champs supplémentaires. */
data class AvisSync(
    val v: Int, val t: Long, val d: String,
    val extra: Map<String, JV> = emptyMap()
)
