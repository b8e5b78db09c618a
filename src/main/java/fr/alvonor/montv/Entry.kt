package fr.alvonor.montv

// === modèles ===
data class Entry(
    val url: String,
    val title: String,
    val key: String,
    val poster: String? = null,
    val cat: String? = null,
    val kind: Kind = Kind.VOD,
    val epg: String? = null,
    val backups: List<Backup> = emptyList(),     // sources de secours du même contenu
    val curId: String? = null,
    val curTag: String = "",
    val durMs: Long = 0,        // durée en ms
    val groupe: String = "",
)
