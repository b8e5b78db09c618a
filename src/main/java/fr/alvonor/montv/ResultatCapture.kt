package fr.alvonor.montv

/** Résultat d'une capture d'écran. */
class ResultatCapture(
    val ok: Boolean,
    val code: String,
    val jpeg: ByteArray?,
    val largeur: Int,
    val hauteur: Int,
    val qualite: Int,
    val masques: Int,
    val paquet: String,
    val voyantVisible: Boolean,
    val noire: Boolean,
    val ms: Long,
)
