package fr.alvonor.montv

/** Stockage clé → texte du moteur de verrou (VerrouCode), sans dépendance Android. */
interface StockageCles {
    /** Valeur de la clé, null si absente. */
    fun lire(cle: String): String?
    fun ecrire(cle: String, valeur: String)
    fun effacer(cle: String)
}
