package fr.alvonor.montv

/** Avis local perdu à la fusion : un autre avis (gagnantV/gagnantT) l'a emporté. */
data class AvisPerdu(
    val cle: String, val v: Int, val t: Long, val d: String,  // avis local
    val gagnantV: Int, val gagnantT: Long                      // avis gagnant
)
