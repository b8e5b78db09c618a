package fr.alvonor.montv

/**
 * Patience du lecteur face à une source cloud : nombre d'essais selon le type d'échec
 * (quota, erreur 5xx, réseau), délais de connexion et de lecture, et plafond du recul en secondes.
 */
class PolitiqueDrive(
    val essaisQuota: Int = 8,
    val essais5xx: Int = 3,
    val essaisReseau: Int = 3,
    val connexionMs: Int = 15_000,
    val lectureMs: Int = 30_000,
    val plafondReculS: Long = 64,
)
