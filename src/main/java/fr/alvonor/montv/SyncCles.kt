package fr.alvonor.montv

/**
 * Traduction des clés locales ↔ clés de synchronisation.
 */
object SyncCles {
    // Genres dont l'id local porte un préfixe de rang de liste,
    // remplacé dans la clé de synchronisation par l'identifiant de
    // la liste.
    private val DEPEND_D_UNE_LISTE = setOf("VOD", "SERIES", "LIVE")

    // Préfixe « s<rang>~ » placé devant les identifiants des
    // contenus dépendant d'une liste (aucun pour le rang 0).
    fun prefixe(n: Int): String = if (n <= 0) "" else "s$n~"

    // Rang porté par un identifiant local (0 = aucun préfixe).
    fun rang(idLocal: String): Int {
        // Needs at least "s", one digit and "~"; anything shorter or not starting with 's' has
        // rank 0.
        if (idLocal.length < 3 || idLocal[0] != 's') return 0
        val fin = idLocal.indexOf('~')
        // fin < 2 means no digit between 's' and '~', as in "s~x".
        if (fin < 2) return 0
        // "s2~abc" gives 2; "s0~x" or "s-1~x" give 0, so brut leaves them untouched.
        return idLocal.substring(1, fin).toIntOrNull()
            ?.takeIf { it >= 1 } ?: 0
    }

    // Identifiant débarrassé de son préfixe de rang.
    fun brut(idLocal: String): String =
        if (rang(idLocal) > 0) idLocal.substring(idLocal.indexOf('~') + 1)
        else idLocal

    // Clé de synchronisation correspondante ; null = hors
    // synchronisation (clé sans genre, ou liste sans identifiant).
    fun versSync(cleLocale: String, lids: List<String>): String? {
        val deuxPoints = cleLocale.indexOf(':')
        // No colon, or a colon at position 0, means no genre and no synchronisation.
        if (deuxPoints <= 0) return null
        val genre = cleLocale.substring(0, deuxPoints)
        if (genre !in DEPEND_D_UNE_LISTE) return cleLocale
        val id = cleLocale.substring(deuxPoints + 1)
        // Rank indexes lids: "VOD:s1~42" uses lids[1]; a rank past the end returns null.
        val lid = lids.getOrNull(rang(id)) ?: return null
        if (lid.isEmpty()) return null
        return CleSync.avecLid(lid, genre, brut(id))
    }

    // Clé locale correspondante ; null si la liste de la clé n'existe
    // pas localement.
    fun versLocal(cleSync: String, lids: List<String>): String? {
        val lid = CleSync.lidDe(cleSync) ?: return cleSync
        val rang = lids.indexOf(lid)
        if (rang < 0) return null
        // Skips the first 9 characters, the lid part recognised by lidDe.
        val reste = cleSync.substring(9)
        val deux = reste.indexOf(':')
        if (deux <= 0) return null
        // Rank 0 adds no prefix, so list 0 maps back to the bare id.
        return reste.substring(0, deux + 1) +
            prefixe(rang) + reste.substring(deux + 1)
    }

    // Catégories : retrait ou ajout du préfixe de rang ; null si vide.
    fun catVersSync(catLocale: String?): String? =
        catLocale?.takeIf { it.isNotEmpty() }?.let { brut(it) }

    /**
     * Prefixes with rank n; null or empty input gives null, and n <= 0 adds nothing.
     */
    fun catVersLocal(catSync: String?, n: Int): String? =
        catSync?.takeIf { it.isNotEmpty() }?.let { prefixe(n) + it }

    // Genre (partie avant ':') et id (partie après) d'une clé ;
    // genreDe ignore le préfixe de liste.
    fun genreDe(cle: String): String {
        val net = if (CleSync.lidDe(cle) != null) {
            cle.substring(9)
        } else {
            cle
        }
        return net.substringBefore(':')
    }

    fun idDe(cleLocale: String): String =
        cleLocale.substringAfter(':')
}
