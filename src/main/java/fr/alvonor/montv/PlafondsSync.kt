package fr.alvonor.montv

/** Plafonds de synchronisation côté client, avec leurs valeurs par défaut. */
data class PlafondsSync(
    val avis: Int = 10000,
    val fav: Int = 5000,
    val hist: Int = 5000,
    val seen: Int = 100000,
    val unseen: Int = 20000,
    val vu: Int = 20000,
    val yt: Int = 2000,
    val chaines: Int = 2000,
    val chUse: Int = 2000,
    val decl: Int = 2000,
    val lc: Int = 5000,
    val masque: Int = 20000,
    val perdus: Int = 50,
    val avisLocal: Int = 3000
)
