package fr.alvonor.montv

/** Valeur « sans Drive », placée dans le champ qu'occupe un compte Drive. */
object LiaisonLocale {
    const val VALEUR_LOCAL = "local"

    fun estLocal(gdPcCompte: String?): Boolean = gdPcCompte == VALEUR_LOCAL

    /** Préfixes des noms de fichiers de contenu. */
    private val CONTENU = Regex("^(registre|profil|foyer|reference)\\.")

    /** Vrai si aucun des noms ne commence par un préfixe de contenu. */
    fun driveVide(noms: Collection<String>): Boolean = noms.none { CONTENU.containsMatchIn(it) }
}
