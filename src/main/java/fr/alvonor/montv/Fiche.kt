/*
 * Holds a channel's programmes, times and labels in arrays, and picks the current programme's
 * icon.
 */
package fr.alvonor.montv

class Fiche(
    val numeroTexte: String,
    val nom: String,
    val progs: Array<Prog>,
    val debuts: LongArray,
    val fins: LongArray,
    val infos: Array<String>,
    val heuresDebut: Array<String>,
    val heuresFin: Array<String>,
    val sousTitres: Array<String> = emptyArray(),
    val titreSans: String = "",
    val infosSans: String = "",
) {
    // Icône du programme en cours à l'instant donné ; "" si aucun.
    fun visuel(now: Long): String {
        // An index found in debuts and fins is then used on progs, so these arrays must stay
        // aligned.
        val i = MiniGuideRegles.indexProgramme(debuts, fins, now, 0)
        return if (i < 0) "" else progs[i].icon
    }
}
