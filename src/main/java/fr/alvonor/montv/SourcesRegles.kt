/*
 * Picks and orders alternative sources against the one now playing, and builds short labels for
 * them. nomComparable strips name noise so that two entries for the same channel compare equal.
 * contenuPeutDifferer uses those names with the language, country and guide fields to flag a
 * source whose content may not match. lignes filters the candidate list and attaches that flag to
 * each kept source.
 */
package fr.alvonor.montv

import java.text.Normalizer
import java.util.Locale

object SourcesRegles {
    data class Candidat(
        val id: String,
        val url: String,
        val nom: String,
        val qualite: String = "",
        val langue: String = "",
        val nomLangue: String = "",
        val liste: Int = 0,
        val categorie: String = "",
        val bloque: Boolean = false,
        val masque: Boolean = false,
        val incompatible: Boolean = false,
        val pays: String = "",
        val guide: String = "",
    )

    data class Ligne(
        val c: Candidat,
        val nomDifferent: Boolean,
    )

    private val ACCENTS = Rx("\\p{Mn}+")
    private val EXPOSANTS = Rx("[\\u1D00-\\u1DBF\\u2070-\\u209F\\u00B2\\u00B3\\u00B9]")
    private val NUMERO_LISTE = Rx("^\\s*\\d{1,3}\\s*[.)\\-:]\\s+")
    private val PREFIXE = Rx("^\\s*[\\p{L}0-9+\\-]{1,8}\\s*[|:]\\s*")
    private val QUALITE = Rx("(?<![\\p{L}0-9])(FHD|UHD|HD|SD|LQ|HQ|4K|8K|RAW|HEVC|H265|H264|50FPS|60FPS|BACKUP|2160P|1080P|720P|576P|480P)(?![\\p{L}0-9])")
    private val ESPACES = Rx("\\s+")

    /**
     * Steps run in order: accents, uppercase, superscripts, list number, then prefix, because both
     * the number and prefix patterns are anchored at the start. Example: "1. FR| TF1 HD" loses "1.
     * ", then "FR| ", and "HD" becomes a space, giving "TF1".
     */
    fun nomComparable(t: String): String {
        val normalise = ACCENTS
            .replace(Normalizer.normalize(t, Normalizer.Form.NFD), "")
            .uppercase(Locale.ROOT)
        val sansPrefixe = PREFIXE.replace(
            NUMERO_LISTE.replace(EXPOSANTS.replace(normalise, " "), ""),
            "",
        )
        return ESPACES.replace(QUALITE.replace(sansPrefixe, " "), " ").trim()
    }

    /**
     * A blank value on either side counts as unknown, so missing metadata never marks a
     * difference; langue is compared strictly instead.
     */
    private fun connusEtDifferents(a: String, b: String): Boolean =
        a.isNotBlank() && b.isNotBlank() && !a.equals(b, ignoreCase = true)

    fun contenuPeutDifferer(c: Candidat, courant: Candidat): Boolean =
        nomComparable(c.nom) != nomComparable(courant.nom)
            || c.langue != courant.langue
            || connusEtDifferents(c.nomLangue, courant.nomLangue)
            || connusEtDifferents(c.pays, courant.pays)
            || connusEtDifferents(c.guide, courant.guide)

    fun lignes(
        courantId: String?,
        courantUrl: String,
        courant: Candidat,
        candidats: List<Candidat>,
        adresseBloquee: String,
    ): List<Ligne> {
        // The sets are fresh on each call and fill only after the exclusion filters, so the first
        // surviving entry for a url or id wins; empty ids are never deduplicated.
        val urls = HashSet<String>()
        val ids = HashSet<String>()
        return candidats
            .filter { !it.bloque && !it.masque }
            .filter { it.url.isNotBlank() && it.url != adresseBloquee && it.url != courantUrl }
            .filter { courantId.isNullOrEmpty() || it.id != courantId }
            .filter { urls.add(it.url) }
            .filter { it.id.isEmpty() || ids.add(it.id) }
            .map { Ligne(it, contenuPeutDifferer(it, courant)) }
            // Sources whose content may differ come last
            .sortedBy { it.nomDifferent }
    }

    fun codeLangue(marqueur: String?): String =
        when (marqueur) {
            "FR" -> "VF"
            "VO" -> "VO"
            "VOST" -> "VOST"
            "MULTI" -> "MULTI"
            else -> ""
        }

    fun etiquetteRang(rang: Int): String =
        when (rang) {
            4 -> "4K"
            3 -> "1080p"
            2 -> "720p"
            1 -> "SD"
            else -> ""
        }

    /**
     * Labels are joined only when they differ exactly: ("HD", 3) gives "HD / 1080p", ("1080p", 3)
     * gives "1080p".
     */
    fun qualite(etiquetteNom: String, rangAppris: Int): String =
        listOf(etiquetteNom.trim(), etiquetteRang(rangAppris))
            .filter { it.isNotEmpty() }
            .distinct()
            .joinToString(" / ")

    /**
     * Values are trimmed before distinct, so " VF" and "VF" collapse into one label.
     */
    fun details(c: Candidat, langueAffichee: String, listeAffichee: String): List<String> =
        listOf(c.qualite, langueAffichee, c.nomLangue, listeAffichee, c.categorie)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
}
