package fr.alvonor.montv

import java.util.zip.CRC32

/**
 * Lecture PURE d'une playlist M3U : sépare chaque piste de son URL, sans aucun réseau ni fichier.
 *
 * [idStable] donne le même identifiant depuis la même URL.
 */
object M3uAnalyse {

    /** Identifiant stable d'une URL M3U : CRC32 en hexa sur 8 caractères, préfixé `u`. */
    fun idStable(url: String): String {
        val c = CRC32()
        // Kotlin's toByteArray() encodes UTF-8, so the id does not depend on the device charset.
        c.update(url.toByteArray())
        val hex = java.lang.Long.toHexString(c.value)
        // toHexString drops leading zeros: a CRC of 0x00ab12cd gives "ab12cd", which becomes
        // "u00ab12cd".
        return "u" + "0".repeat(8 - hex.length) + hex   // complété à 8 hexa
    }

    /**
     * Identifiant stable calculé depuis l'URL pour un ancien identifiant purement numérique,
     * ou null s'il n'y a rien à migrer.
     */
    fun idMigre(idBrut: String, url: String?): String? {
        if (url.isNullOrBlank() || idBrut.isEmpty()) return null
        // Only ids made entirely of digits are migrated; any other id is left unchanged.
        if (idBrut.any { it !in '0'..'9' }) return null   // pas un id numérique, rien à migrer
        return idStable(url.trim())
    }

    /**
     * Nom d'une piste depuis sa ligne #EXTINF.
     *
     * On ne coupe QUE sur une virgule hors guillemets. À défaut, repli sur la première virgule
     * après le dernier guillemet, puis sur la première virgule de la ligne.
     */
    fun nomExtinf(l: String): String {
        // Scanning starts at the colon, and quotes toggle q: `#EXTINF:-1 a="x, y",Name` gives
        // "Name".
        var i = l.indexOf(':').let { if (it < 0) 0 else it }; var q = false
        while (i < l.length) {
            when (l[i]) {
                '"' -> q = !q
                ',' -> if (!q) return l.substring(i + 1).trim()
            }
            i++
        }
        // This path is reached only when quotes are unbalanced. If there is no comma at all, the
        // name is "".
        val apres = l.indexOf(',', l.lastIndexOf('"').let { if (it < 0) 0 else it })
        return when { apres >= 0 -> l.substring(apres + 1).trim(); l.contains(',') -> l.substringAfter(',').trim(); else -> "" }
    }

    /** Une piste complète : nom, attributs et URL. */
    class Piste(val nom: String, val logo: String?, val tvg: String?, val groupe: String, val url: String, val vod: Boolean, val id: String)

    /**
     * Analyseur M3U en flux : chaque piste passe vers [surPiste] au fil de la lecture, rien de la
     * playlist n'est gardé ici.
     *
     * @param attr lit un attribut sur la ligne #EXTINF (`tvg-logo`, `group-title`, `tvg-id`).
     * @return `true` si le contenu commence par `<` : ce n'est pas un M3U ; l'analyse s'arrête alors
     *         et l'appelant décide de la suite.
     */
    fun analyser(
        lignes: Sequence<String>,
        attr: (ligne: String, cle: String) -> String?,
        surPiste: (Piste) -> Unit,
    ): Boolean {
        // Collisions d'identifiant : un CRC32 n'est pas garanti unique. Le 1er id reste intact,
        // les suivants reçoivent les suffixes `-1`, `-2`… dans l'ordre d'arrivée.
        val vus = HashMap<String, Int>()
        var nom = ""; var groupe = ""; var logo: String? = null; var tvg: String? = null
        var debut = true
        for (brut in lignes) {
            // A BOM is not whitespace to trim(), so it is stripped between two trims.
            val l = brut.trim().removePrefix("\uFEFF").trim()
            if (l.isEmpty()) continue
            // Only the first non-empty line is checked; an HTML page stops the parse.
            if (debut) { debut = false; if (l.startsWith("<")) return true }
            if (l.startsWith("#EXTINF")) {
                logo = attr(l, "tvg-logo")?.takeIf { it.isNotEmpty() }
                tvg = attr(l, "tvg-id")?.takeIf { it.isNotEmpty() }
                groupe = attr(l, "group-title").orEmpty()
                nom = nomExtinf(l)
                continue
            }
            // Any line not starting with # is a URL; other # lines, such as #EXTM3U, are skipped.
            if (!l.startsWith("#")) {
                // id dérivé de l'URL + suffixe en cas de collision
                val base = idStable(l)
                val n = vus[base] ?: 0
                vus[base] = n + 1
                // The same URL seen twice gives "uXXXXXXXX", then "uXXXXXXXX-1".
                val id = if (n == 0) base else "$base-$n"
                surPiste(Piste(nom, logo, tvg, groupe, l, l.contains("/movie/") || l.contains("/series/"), id))
                // Name, logo and tvg reset so a bare URL does not inherit them; groupe carries
                // over until the next #EXTINF.
                nom = ""; logo = null; tvg = null
            }
        }
        /**
         * false means the content was read as M3U, even if it had no tracks.
         */
        return false
    }
}
