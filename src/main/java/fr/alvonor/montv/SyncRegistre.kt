package fr.alvonor.montv

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlin.math.max

/**
 * Registre des profils partagé entre appareils.
 *
 * Chaque appareil publie ses profils partageables dans une enveloppe JSON gzippée
 * (`v`, `dev`, `t`, `profils`, `fin.sha`), le SHA-256 couvrant l'enveloppe sans `fin`.
 * Les registres lus sont ensuite fusionnés profil par profil :
 *  - marqueurs (nom/c/enfant/ordre/np/protege) : l'appareil au `t` le plus récent ;
 *  - suppression : la plus grande date `sup` connue pour l'id ;
 *  - pcc/pcg/pcp : le maximum de chaque marqueur.
 */
object SyncRegistre {
    const val NOM_DEFAUT = "Profil"

    /** Une entrée du registre : un profil et sa date de suppression (`sup`). */
    data class Entree(
        val id: String, val nom: String, val c: Int, val enfant: Boolean,
        val ordre: Int, val sup: Long,
        /** État de lecture du profil ; null/0 = absent. */
        val np: Long? = null, val pcc: Long = 0L, val pcg: Long = 0L, val pcp: Long = 0L,
        /** Indicateur de protection du profil. */
        val protege: Boolean = false,
    )

    /** Registre lu d'un appareil : son identifiant, son horodatage et ses entrées. */
    class Lu(val dev: String, val t: Long, val profils: List<Entree>)

    /** Applique l'état de lecture (s'il existe) et l'indicateur de protection à une entrée. */
    fun avecEtat(e: Entree, etat: EtatSync?, protege: Boolean): Entree =
        if (etat == null) e.copy(protege = protege)
        else e.copy(np = etat.np(), pcc = etat.pcc, pcg = etat.pcg, pcp = etat.pcp,
            protege = protege)

    // Bornes de validité : np dans [0 ; NP_MAX], pcc/pcg/pcp dans [1 ; T_MAX]
    // (T_MAX = 1er janvier 2100 UTC, en millisecondes).
    private const val NP_MAX = 100_000_000L
    private const val T_MAX = 4_102_444_800_000L
    private const val SCHEMA = 1

    /** Format des identifiants de profil acceptés dans le registre. */
    private val ID = Regex("^[a-z0-9-]{1,24}$")
    private val ID_APPAREIL = Regex("^[A-Za-z0-9_-]{1,40}$")
    private const val NOM_MAX = 40

    /** Partageable = id au bon format et pas un profil de test (`test-…`). */
    private fun partageable(e: Entree): Boolean = ID.matches(e.id) && !e.id.startsWith("test-")

    private fun corps(dev: String, t: Long, profils: List<Entree>): JObj = JObj(mapOf(
        "v" to JNum.de(SCHEMA.toLong()),
        "dev" to JStr(dev),
        "t" to JNum.de(t),
        // partageables, triés par id
        "profils" to JArr(profils.filter { partageable(it) }.sortedBy { it.id }.map { e ->
            JObj(linkedMapOf<String, JV>(
                "id" to JStr(e.id), "nom" to JStr(e.nom.take(NOM_MAX)),
                "c" to JNum.de(e.c.toLong()), "enfant" to JBool(e.enfant),
                "ordre" to JNum.de(e.ordre.toLong()), "sup" to JNum.de(e.sup),
            ).apply {
                // État de lecture et protection : seulement pour un profil non enfant ;
                // une valeur hors bornes est omise.
                if (!e.enfant) {
                    // np accepts 0, but pcc/pcg/pcp start at 1 because 0 means absent.
                    e.np?.takeIf { it in 0..NP_MAX }?.let { put("np", JNum.de(it)) }
                    e.pcc.takeIf { it in 1..T_MAX }?.let { put("pcc", JNum.de(it)) }
                    e.pcg.takeIf { it in 1..T_MAX }?.let { put("pcg", JNum.de(it)) }
                    e.pcp.takeIf { it in 1..T_MAX }?.let { put("pcp", JNum.de(it)) }
                    if (e.protege) put("protege", JBool(true))
                }
            })
        }),
    ))

    /** Encode le registre d'un appareil en JSON gzippé, avec le SHA-256 du corps dans
     *  `fin.sha`. `null` si `dev` n'est pas un identifiant d'appareil valide. */
    fun encoder(dev: String, t: Long, profils: List<Entree>): ByteArray? {
        // An invalid device id is rejected before any serialization.
        if (!ID_APPAREIL.matches(dev)) return null
        val corps = corps(dev, t, profils)
        // The digest covers the body alone. On read, `fin` is removed and the rest is serialized
        // again, so both sides must produce identical text for the same map.
        val sha = FormatSync.sha256Hex(JsonMini.ecrire(corps).toByteArray(Charsets.UTF_8))
        // Copying into a LinkedHashMap keeps the body's key order and places `fin` last.
        val enveloppe = JObj(LinkedHashMap(corps.v).apply {
            put("fin", JObj(mapOf("sha" to JStr(sha))))
        })
        val sortie = ByteArrayOutputStream()
        GZIPOutputStream(sortie).use { gz ->
            gz.write(JsonMini.ecrire(enveloppe).toByteArray(Charsets.UTF_8))
        }
        return sortie.toByteArray()
    }

    /** Décode un registre d'un autre appareil. `null` si corrompu/invalide. */
    fun decoder(octets: ByteArray): Lu? {
        try {
            val sortie = ByteArrayOutputStream()
            GZIPInputStream(octets.inputStream()).use { gz ->
                val buffer = ByteArray(8 * 1024)
                while (true) {
                    val lu = gz.read(buffer)
                    if (lu < 0) break
                    sortie.write(buffer, 0, lu)
                    // Contenu décompressé limité à 1 000 000 octets
                    if (sortie.size() > 1_000_000) return null
                }
            }
            // Bytes are read as UTF-8. Anything that is not a JSON object is rejected.
            val racine = JsonMini.lireOuNull(sortie.toByteArray().toString(Charsets.UTF_8)) as? JObj
                ?: return null
            val sha = (racine.v["fin"] as? JObj)?.v?.get("sha") as? JStr ?: return null
            val enveloppe = JObj(racine.v.filterKeys { it != "fin" })
            val calcule = FormatSync.sha256Hex(
                JsonMini.ecrire(enveloppe).toByteArray(Charsets.UTF_8))
            if (calcule != sha.v.lowercase()) return null
            val o = enveloppe.v
            // Seule la version de schéma connue est acceptée.
            if ((o["v"] as? JNum)?.enLong() != SCHEMA.toLong()) return null
            val dev = (o["dev"] as? JStr)?.v ?: return null
            val t = (o["t"] as? JNum)?.enLong() ?: return null
            val entrees = (o["profils"] as? JArr)?.v?.mapNotNull { p ->
                val po = (p as? JObj)?.v ?: return@mapNotNull null
                val id = (po["id"] as? JStr)?.v ?: return@mapNotNull null
                // Même filtre qu'à l'écriture (voir [partageable]).
                if (!ID.matches(id) || id.startsWith("test-")) return@mapNotNull null
                Entree(
                    id = id,
                    nom = (po["nom"] as? JStr)?.v?.take(NOM_MAX)
                        ?.takeIf { it.isNotBlank() } ?: NOM_DEFAUT,
                    c = ((po["c"] as? JNum)?.enLong() ?: 0L).toInt().coerceIn(0, 7),
                    enfant = (po["enfant"] as? JBool)?.v ?: false,
                    ordre = ((po["ordre"] as? JNum)?.enLong() ?: 0L).toInt().coerceIn(0, 1000),
                    sup = ((po["sup"] as? JNum)?.enLong() ?: 0L).coerceAtLeast(0L),
                    // Champs optionnels bornés : une valeur hors domaine est ignorée.
                    np = (po["np"] as? JNum)?.enLong()?.takeIf { it in 0..NP_MAX },
                    pcc = date(po["pcc"]), pcg = date(po["pcg"]), pcp = date(po["pcp"]),
                    protege = (po["protege"] as? JBool)?.v ?: false,
                )
            } ?: return null
            return Lu(dev, t, entrees)
        } catch (e: IOException) {
            return null
        } catch (_: OutOfMemoryError) {
            return null
        }
    }

    /** Horodatage dans [1 ; [T_MAX]], sinon 0. */
    private fun date(x: JV?): Long {
        return ((x as? JNum)?.enLong() ?: return 0L).takeIf { it in 1..T_MAX } ?: 0L
    }

    /** Fusionne les registres de plusieurs appareils. */
    fun fusionner(sources: List<Lu>): List<Entree> {
        // 1) marqueurs : par id, l'entrée de la source au `t` le plus récent ;
        //    à égalité, celle du plus petit `dev`.
        val parId = HashMap<String, Pair<Lu, Entree>>()
        for (s in sources) {
            for (e in s.profils) {
                val precedente = parId[e.id]
                // A later source with the same `t` replaces the kept entry only if its `dev` is
                // strictly smaller. For example, with t=10 for both and dev "b" kept, "a" wins. A
                // second entry for the same id from the same source never replaces the first.
                if (precedente != null && (s.t < precedente.first.t
                        || (s.t == precedente.first.t && s.dev >= precedente.first.dev))) continue
                parId[e.id] = s to e
            }
        }
        // 2) suppression : la max de TOUTES les sources.
        val sup = HashMap<String, Long>()
        for (s in sources) for (e in s.profils)
            // A sup of 0 means not deleted and never enters the map, so an id with no deletion has
            // no key here.
            if (e.sup > 0L) sup[e.id] = max(sup[e.id] ?: 0L, e.sup)
        // 3) pcc/pcg/pcp : max indépendant de chaque marqueur ; absent/0 = neutre.
        val pcc = HashMap<String, Long>()
        val pcg = HashMap<String, Long>()
        val pcp = HashMap<String, Long>()
        for (s in sources) for (e in s.profils) {
            // Only values above 0 are stored, so a missing key reads as 0 in the result.
            if (e.pcc > (pcc[e.id] ?: 0L)) pcc[e.id] = e.pcc
            if (e.pcg > (pcg[e.id] ?: 0L)) pcg[e.id] = e.pcg
            if (e.pcp > (pcp[e.id] ?: 0L)) pcp[e.id] = e.pcp
        }
        // HashMap order does not matter because the result is sorted by ordre, then id.
        return parId.values.map { it.second }
            .map { e ->
                val s = sup[e.id]
                e.copy(
                    sup = s ?: e.sup,
                    pcc = pcc[e.id] ?: 0L, pcg = pcg[e.id] ?: 0L,
                    pcp = pcp[e.id] ?: 0L)
            }
            .sortedWith(compareBy({ it.ordre }, { it.id }))
    }

    /** Un profil enfant en local reste enfant après la fusion. */
    fun protegerEnfants(fusion: List<Entree>, locales: List<Entree>): List<Entree> {
        val enfants = locales.filter { it.enfant }.mapTo(HashSet()) { it.id }
        // This only turns enfant on. A profile that is enfant after the merge stays so even if it
        // is not enfant locally.
        return fusion.map { e -> if (e.id in enfants && !e.enfant) e.copy(enfant = true) else e }
    }

    // ---- cache local de la fusion ----
    fun versProfilsJson(l: List<Entree>): String = JsonMini.ecrire(JArr(l.map { e ->
        JObj(mapOf<String, JV>(
            "id" to JStr(e.id), "nom" to JStr(e.nom),
            "c" to JNum.de(e.c.toLong()), "enfant" to JBool(e.enfant),
            "ordre" to JNum.de(e.ordre.toLong()), "sup" to JNum.de(e.sup),
        ))
    }))

    fun depuisProfilsJson(s: String?): List<Entree> =
        ((s?.let { JsonMini.lireOuNull(it) }) as? JArr)?.v?.mapNotNull { p ->
            val o = (p as? JObj)?.v ?: return@mapNotNull null
            val id = (o["id"] as? JStr)?.v ?: return@mapNotNull null
            // Ids are checked against the same pattern as the registry, so malformed cached
            // entries are dropped.
            if (!ID.matches(id)) return@mapNotNull null
            Entree(id, (o["nom"] as? JStr)?.v?.ifBlank { NOM_DEFAUT }
                ?: NOM_DEFAUT,
                ((o["c"] as? JNum)?.enLong() ?: 0L).toInt().coerceIn(0, 7),
                (o["enfant"] as? JBool)?.v ?: false,
                ((o["ordre"] as? JNum)?.enLong() ?: 0L).toInt(),
                (o["sup"] as? JNum)?.enLong() ?: 0L)
        } ?: emptyList()
}
