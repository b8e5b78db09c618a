package fr.alvonor.montv

/**
 * Format ET DÉCISIONS de la synchro — PURS (aucun import Android), donc
 * testables sans émulateur.
 *
 * Un fichier = UN état complet (pas de log d'append) :
 *   - nommé positions.<profil>.<dev>.json ;
 *   - merge MONOTONE : une `pos` plus ANCIENNE n'écrase JAMAIS une plus
 *     récente ; même horloge → position max ;
 *   - borné → les JSON gardent ≤ 64 Ko.
 */
object SyncPositions {

    const val SCHEMA = 1
    const val TAILLE_MAX = 65_536
    const val MAX_ENTREES = 40

    /** Écart de position en dessous duquel un état distant n'est pas réimporté. */
    const val ECART_NEGLIGEABLE_MS = 2_000L

    /** Fenêtre pendant laquelle une fin locale prime sur une position distante non finie. */
    const val MARGE_TERMINE_MS = 600_000L

    private const val POS_MAX_MS = 3L * 24 * 3600_000   // 3 jours
    private const val DATE_MAX = 4_000_000_000_000L     // ~ 2096, filtre d'horloge folle

    /** Durée pendant laquelle une entrée finie reste publiée par son appareil. */
    const val TERMINE_GARDE_MS = 7L * 24 * 3600_000
    /** Nom de fichier positions : profil puis appareil. */
    private val NOM   = Regex("^positions\\.([a-z0-9-]{1,24})\\.([A-Za-z0-9_-]{1,40})\\.json$")
    private val PROFIL = Regex("^[a-z0-9-]{1,24}$")
    private val APPAREIL = Regex("^[A-Za-z0-9_-]{1,40}$")
    private val EPISODE = Regex("^S[0-9]{1,3}E[0-9]{1,4}$")
    private val EXT = Regex("^[a-z0-9]{2,4}$")

    fun nom(profil: String, dev: String) = "positions.$profil.$dev.json"

    /** profil/dev si [nom] est un fichier positions, sinon null. */
    fun analyserNom(nom: String): Pair<String, String>? =
        NOM.matchEntire(nom)?.let { it.groupValues[1] to it.groupValues[2] }

    class Pos(
        val k: String, val pos: Long, val dur: Long, val t: Long,
        val ep: String? = null, val titre: String? = null, val cat: String? = null,
        val ext: String? = null,
    ) { fun avec(t: Long) = Pos(k, pos, dur, t, ep, titre, cat, ext) }

    class Locale(val pos: Long, val dur: Long, val t: Long)

    class Etat(val dev: String, val profil: String, val t: Long, val entrees: List<Pos>)

    /** État → octets du fichier, ou null si invalide ou surdimensionné après bornage. */
    fun encoder(e: Etat): ByteArray? {
        /**
         * Profiles starting with "test-" are refused here and in decoder, so they never enter sync
         * files.
         */
        if (!APPAREIL.matches(e.dev) || !PROFIL.matches(e.profil) || e.profil.startsWith("test-")) {
            return null
        }
        /**
         * The steps run in this order: validity check, expiry of old finished entries, sort, then
         * cut to 40, so the 40 most recent valid entries are the ones kept.
         */
        val purges = e.entrees
            .filter { valide(it) }
            // Une fin plus ancienne que la garde n'est plus publiée.
            .filter { !termine(it.pos, it.dur) || e.t - it.t <= TERMINE_GARDE_MS }
            // Les plus récents d'abord, puis la clé pour un payload
            // déterministe entre deux éditions au même instant.
            .sortedWith(compareByDescending<Pos> { it.t }.thenBy { it.k })
            .take(MAX_ENTREES)
            .map { p ->
                buildMap<String, Any> {
                    // Entry time is "t" and title is "ti"; decoder reads the same keys.
                    put("k", p.k); put("pos", p.pos); put("dur", p.dur); put("t", p.t)
                    p.ep?.let { put("ep", it) }
                    p.titre?.let { put("ti", it) }
                    p.cat?.let { put("cat", it) }
                    p.ext?.let { put("ext", it) }
                }
            }
        val octets = JsonLite.ecrire(mapOf(
            "v" to SCHEMA, "dev" to e.dev, "profil" to e.profil, "t" to e.t, "p" to purges,
        )).toByteArray(Charsets.UTF_8)
        /**
         * If the bounded payload still exceeds 64 KiB, nothing is written. The entries are not
         * trimmed further.
         */
        return octets.takeIf { it.size <= TAILLE_MAX }
    }

    /**
     * Empreinte de l'état synchronisé (position par tranches de 5 s), TRIÉE PAR
     * CLÉ → déterministe quel que soit l'ordre des entrées. Une clé nouvelle,
     * une durée ou un épisode différents changent l'empreinte.
     */
    fun empreinte(entrees: List<Pos>): String =
        entrees.filter { valide(it) }.sortedBy { it.k }
            .joinToString("|") { "${it.k}@${it.pos / 5_000}/${it.dur}${it.ep?.let { ep -> "#$ep" } ?: ""}" }

    /**
     * Une entrée s'importe/se fusionne si elle est SAINE : clé reconnue et non
     * suspecte, genre VOD ou SERIES, bornes temporelles plausibles, heure
     * non folle, champs optionnels bien formés.
     */
    private fun valide(x: Pos): Boolean {
        val lid = CleSync.lidDe(x.k) ?: return false
        // The key must be 12 to 90 characters long and yield a non-empty lid.
        return lid.isNotEmpty() && x.k.length <= 90 && x.k.length >= 12
            && !GardeSync.suspect(x.k)
            && SyncCles.genreDe(x.k).let { it == "VOD" || it == "SERIES" }
            && x.pos in 0..POS_MAX_MS
            && x.dur in 1..POS_MAX_MS
            && !(x.dur > 1 && x.pos > x.dur + 60_000) // pos au-delà de dur + 60 s
            && x.t in 1..DATE_MAX
            && (x.ep == null || EPISODE.matches(x.ep))
            && (x.titre == null || (x.titre.length <= 200 && !GardeSync.suspect(x.titre)))
            && (x.cat == null || (x.cat.length <= 40 && !GardeSync.suspect(x.cat)))
            && (x.ext == null || EXT.matches(x.ext))
    }

    /** Octets d'un fichier → état, ou null si illisible/incohérent. */
    fun decoder(octets: ByteArray?): Etat? {
        if (octets == null || octets.isEmpty() || octets.size > TAILLE_MAX) return null
        val r = try { JsonLite.objet(String(octets, Charsets.UTF_8)) } catch (_: Exception) { null }
            ?: return null
        if ((r["v"] as? Number)?.toInt() != SCHEMA) return null
        val dev = (r["dev"] as? String)?.takeIf { APPAREIL.matches(it) } ?: return null
        val profil = (r["profil"] as? String)?.takeIf { PROFIL.matches(it) && !it.startsWith("test-") }
            ?: return null
        // A missing or non-numeric state time becomes 0 instead of rejecting the file.
        val t = (r["t"] as? Number)?.toLong() ?: 0L
        val p = r["p"] as? List<*> ?: return null
        // At most 80 raw items are read, which bounds the work on a hostile file. Invalid items
        // are then dropped, so fewer may remain.
        val entrees = p.take(MAX_ENTREES * 2).mapNotNull { o ->
            val m = o as? Map<*, *> ?: return@mapNotNull null
            val k = m["k"] as? String ?: return@mapNotNull null
            val pos = (m["pos"] as? Number)?.toLong() ?: return@mapNotNull null
            val dur = (m["dur"] as? Number)?.toLong() ?: return@mapNotNull null
            val ti = (m["t"] as? Number)?.toLong() ?: return@mapNotNull null
            Pos(k, pos, dur, ti, m["ep"] as? String, m["ti"] as? String, m["cat"] as? String,
                m["ext"] as? String)
        }.filter { valide(it) }
        return Etat(dev, profil, t, entrees)
    }

    /** Une lecture est finie à partir de 95 % de la durée. */
    fun termine(pos: Long, dur: Long) = dur > 0 && pos >= dur * 0.95

    /**
     * PUR : fusion des états DISTANTS et DÉCISION de réimport local.
     *
     * Merge MONOTONE : même clé → [t] le plus grand ; égalité → position max.
     * Les états sont parcourus triés par appareil → résultat déterministe.
     * [t] distant plafonné à maintenant ; au-delà de maintenant + 24 h,
     * l'entrée est ignorée. Sortie triée récent-d'abord, puis par clé.
     */
    fun decider(
        locaux: Map<String, Locale>,
        distants: List<Etat>,
        maintenant: Long,
    ): List<Pos> {
        // Iteration order does not matter because the result is sorted at the end.
        val m = HashMap<String, Pos>()
        distants.sortedBy { it.dev }.forEach { e ->
            e.entrees.forEach { x ->
                val c = if (x.t <= maintenant + 86_400_000) {
                    if (x.t > maintenant) x.avec(maintenant) else x   // plafond
                } else return@forEach
                val ex = m[c.k]
                // The comparisons are strict, so on equal t and pos the first device in dev order
                // keeps the entry.
                if (ex == null || c.t > ex.t || (c.t == ex.t && c.pos > ex.pos)) m[c.k] = c
            }
        }
        val r = m.mapNotNull { (k, d) ->
            val l = locaux[k] ?: return@mapNotNull d.takeIf { !termine(it.pos, it.dur) }
            // A local state as recent or more recent always wins.
            if (d.t <= l.t) null
            else when {
                // For example, local 120_000 and remote 121_500 differ by 1_500 ≤ 2_000; with the
                // same dur, nothing is reimported.
                Math.abs(d.pos - l.pos) > ECART_NEGLIGEABLE_MS || d.dur != l.dur -> {
                    val localTerminee = termine(l.pos, l.dur)
                    val distanteTerminee = termine(d.pos, d.dur)
                    when {
                        // Les deux états sont finis : rien à réimporter.
                        localTerminee && distanteTerminee -> null
                        // Une position distante non finie, de peu plus récente
                        // qu'une fin locale, n'annule pas cette fin.
                        localTerminee && !distanteTerminee && d.t - l.t <= MARGE_TERMINE_MS -> null
                        else -> d
                    }
                }
                else -> null                                      // <= écart : pas de réimport
            }
        }
        return r.sortedWith(compareByDescending<Pos> { it.t }.thenBy { it.k })
    }

    /**
     * Filtre les entrées contre l'ensemble des retraits : une entrée pas plus
     * récente qu'une suppression ne peut pas la ressusciter. Égalité → le
     * retrait l'emporte.
     */
    fun sansRetraits(l: List<Pos>, retraits: Map<String, Long>): List<Pos> =
        l.filter { x -> (retraits[x.k] ?: 0L) < x.t }
}
