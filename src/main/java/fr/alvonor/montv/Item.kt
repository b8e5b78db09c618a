/*
 * Immutable data record where only id, title and kind must be given; other fields default to null,
 * zero or empty, and alts nests further Item values.
 */
package fr.alvonor.montv

data class Item(
    val id: String,
    val title: String,
    val poster: String? = null,
    val kind: Kind,
    val cat: String? = null,
    val ext: String? = null,
    val url: String? = null,
    val pkg: String? = null,
    val rating: Double = 0.0,
    val added: Long = 0,
    val progress: Float = 0f,
    val sub: String? = null,
    val lang: String? = null,
    val alts: List<Item> = emptyList()
)
