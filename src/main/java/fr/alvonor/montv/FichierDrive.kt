package fr.alvonor.montv

// Métadonnées d'un fichier Drive.
class FichierDrive(
    val id: String,
    val nom: String,
    val md5: String?,
    val modifie: String?,
    val taille: Long?,
    val parents: List<String>? = null,
    val corbeille: Boolean = false,
    val cree: String? = null,
)
