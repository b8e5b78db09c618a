/*
 * Holds one favourite's synced state: an on flag, a timestamp t, optional text fields, and extra
 * keys.
 */
package fr.alvonor.montv

data class FavSync(
    val on: Boolean,
    val t: Long,
    val titre: String? = null,
    val affiche: String? = null,
    val genre: String? = null,
    val cat: String? = null,
    val ext: String? = null,
    // Clés supplémentaires, conservées telles quelles.
    val extra: Map<String, JV> = emptyMap(),
)
