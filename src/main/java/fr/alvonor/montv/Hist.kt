package fr.alvonor.montv

// Entrée d'historique de lecture : position, durée et horodatage d'un contenu.
data class Hist(
    val key: String, val title: String, val poster: String?, val url: String,
    val pos: Long, val dur: Long, val kind: Kind, val cat: String?,
    val seriesId: String?, val ts: Long,
)
