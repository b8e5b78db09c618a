package fr.alvonor.montv

/** Fiche détaillée d'un contenu (synopsis, distribution, genre, note, affiche…). */
data class Info(
    val plot: String, val cast: List<String>, val director: String,
    val genre: String, val rating: String, val year: String,
    val duration: String, val trailer: String, val backdrop: String?,
    val country: String = "", val tmdb: String = ""
)
