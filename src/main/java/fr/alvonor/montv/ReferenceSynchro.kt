/*
 * Encodes and validates a small JSON reference record (generation id, device, profile, timestamp,
 * former profiles) and decides how a local profile registry should line up with it. Every registry
 * helper works only on adult entries: not child, not deleted (sup is 0) and id not starting with
 * "test-". remplacer and retablir build new lists from the one passed in. executer runs
 * caller-supplied steps in a fixed save, prepare, apply, remember order.
 */
package fr.alvonor.montv

import java.util.UUID

object ReferenceSynchro {
    const val NOM = "reference.json"
    private const val NOM_MAX = 20
    const val RETENTION_MS = 30L * 24 * 3600 * 1000
    private val GENERATION = Regex("^[A-Za-z0-9-]{1,64}$")
    private val APPAREIL = Regex("^[A-Za-z0-9_-]{1,40}$")
    private val PROFIL = Regex("^[a-z0-9-]{1,24}$")

    enum class Liaison { SOURCE, DEJA_MEMBRE, PROPOSER }

    class Ref(val g: String, val dev: String, val profil: String, val t: Long, val anciennes: List<String>? = null)

    fun encoder(r: Ref): ByteArray {
        val o = LinkedHashMap<String, Any?>()
        o["v"] = 1
        o["g"] = r.g
        o["dev"] = r.dev
        o["profil"] = r.profil
        o["t"] = r.t
        /**
         * Former profiles are kept only if they match the profile pattern, deduplicated and capped
         * at 60; a null list leaves the key out entirely.
         */
        r.anciennes?.let { o["anciennes"] = it.filter(PROFIL::matches).distinct().take(60) }
        return JsonLite.ecrire(o).toByteArray(Charsets.UTF_8)
    }

    fun decoder(octets: ByteArray?): Ref? {
        // Null, input over 4096 bytes, unparsable JSON, a version other than 1 or any field
        // failing its pattern all yield null, and profiles starting with "test-" are rejected too.
        if (octets == null || octets.size > 4096) return null
        val o = try {
            JsonLite.objet(String(octets, Charsets.UTF_8))
        } catch (_: Exception) {
            null
        } ?: return null
        if ((o["v"] as? Number)?.toInt() != 1) return null
        val g = o["g"] as? String ?: return null
        if (!GENERATION.matches(g)) return null
        val dev = o["dev"] as? String ?: return null
        if (!APPAREIL.matches(dev)) return null
        val profil = o["profil"] as? String ?: return null
        if (!PROFIL.matches(profil) || profil.startsWith("test-")) return null
        val anciennes = (o["anciennes"] as? List<*>)?.filterIsInstance<String>()
            ?.filter(PROFIL::matches)?.distinct()?.take(60)
        // A missing or non-numeric t decodes as 0.
        return Ref(g, dev, profil, (o["t"] as? Number)?.toLong() ?: 0L, anciennes)
    }

    fun nouvelleGeneration(): String = UUID.randomUUID().toString()

    fun adultes(registre: List<SyncRegistre.Entree>) =
        registre.filter { !it.enfant && it.sup == 0L && !it.id.startsWith("test-") }

    /**
     * With adults a and b, profilLie "b" gives DEJA_MEMBRE and "c" gives PROPOSER; an empty adult
     * list gives SOURCE unless the folder is flagged doubtful.
     */
    fun premiereLiaison(
        registre: List<SyncRegistre.Entree>,
        profilLie: String,
        dossierDouteux: Boolean = false
    ): Liaison {
        val ad = adultes(registre)
        return when {
            // No adult profile but a doubtful folder: propose rather than become the source.
            ad.isEmpty() && dossierDouteux -> Liaison.PROPOSER
            ad.isEmpty() -> Liaison.SOURCE
            ad.any { it.id == profilLie } -> Liaison.DEJA_MEMBRE
            else -> Liaison.PROPOSER
        }
    }

    fun profilARecuperer(
        registre: List<SyncRegistre.Entree>,
        ref: Ref?,
        activite: Map<String, String>,
        richesse: Map<String, Long> = emptyMap()
    ): SyncRegistre.Entree? {
        val ad = adultes(registre)
        if (ad.isEmpty()) return null
        // The reference's profile wins if it is still an adult. Otherwise the highest richesse
        // wins, then the greatest activite string (missing counts as empty), then the lowest
        // ordre, then the id. Example: a and b both have richesse 5, with activite "2" and "3", so
        // b is chosen.
        if (ref != null) ad.firstOrNull { it.id == ref.profil }?.let { return it }
        return ad.sortedWith(
            compareByDescending<SyncRegistre.Entree> { richesse[it.id] ?: 0L }
                .thenByDescending { activite[it.id] ?: "" }
                .thenBy { it.ordre }
                .thenBy { it.id }
        ).first()
    }

    fun orphelins(registre: List<SyncRegistre.Entree>, ref: Ref?): List<String> {
        val anciennes = ref?.anciennes ?: return emptyList()
        // Without a reference or its former list the result is empty; the reference's own profile
        // is never an orphan.
        return adultes(registre).filter { anciennes.contains(it.id) && it.id != ref?.profil }.map { it.id }
    }

    fun anciennesAPoser(
        registre: List<SyncRegistre.Entree>,
        profilRef: String,
        localIds: Set<String>
    ): List<String> = adultes(registre).filter { it.id != profilRef && !localIds.contains(it.id) }.map { it.id }

    fun garderPoseReference(
        vierge: Boolean,
        genVue: String?,
        genCourante: String?,
        devCourant: String?,
        monDev: String
    ): String? = when {
        vierge -> "reference-vierge"
        genCourante != null && genCourante != genVue && devCourant != monDev -> "reference-plus-recente"
        else -> null
    }

    sealed class Alignement {
        object Aucun : Alignement()
        class Memoriser(val g: String) : Alignement()
        class Aligner(val ref: Ref, val cible: SyncRegistre.Entree) : Alignement()
        class Attendre(val code: String) : Alignement()
    }

    fun alignement(
        ref: Ref?,
        vue: String?,
        monDev: String,
        profilLie: String,
        enfantLie: Boolean,
        registre: List<SyncRegistre.Entree>,
        fichierProfilPresent: Boolean
    ): Alignement {
        // The checks run in order. Nothing to do without a reference, for a child profile or when
        // this generation was already seen. Then it only records the generation if it came from
        // this device or names the linked profile. Otherwise it waits until the target is a
        // registered adult whose file is present.
        if (ref == null || enfantLie || vue == ref.g) return Alignement.Aucun
        if (ref.dev == monDev || profilLie == ref.profil) return Alignement.Memoriser(ref.g)
        if (profilLie.isEmpty()) return Alignement.Aucun
        val cible = adultes(registre).firstOrNull { it.id == ref.profil }
            ?: return Alignement.Attendre("reference-introuvable")
        if (!fichierProfilPresent) return Alignement.Attendre("reference-pas-envoyee")
        return Alignement.Aligner(ref, cible)
    }

    class Remplacement(val registre: List<SyncRegistre.Entree>, val actif: String, val ecarte: String)

    fun remplacer(
        local: List<SyncRegistre.Entree>,
        ancienId: String,
        cible: SyncRegistre.Entree,
        actifAvant: String,
        now: Long
    ): Remplacement? {
        /**
         * Returns null unless the old entry is live and neither side is a child, the ids differ,
         * the target is not a test profile and no local child already has the target id.
         */
        local.firstOrNull { it.id == ancienId && it.sup == 0L } ?: return null
        if (local.first { it.id == ancienId && it.sup == 0L }.enfant || cible.enfant ||
            ancienId == cible.id || cible.id.startsWith("test-")) return null
        if (local.any { it.id == cible.id && it.enfant }) return null
        var r = local.map { if (it.id == ancienId) it.copy(sup = now) else it }
        // Drop any existing copy of the target, then rename live entries sharing its name.
        r = r.filter { it.id != cible.id }
        r = r.map {
            if (it.sup == 0L && it.nom.equals(cible.nom, ignoreCase = true))
                // A live entry named like the target, case-insensitively, is renamed from its
                // first 12 characters: "Salon" becomes "Salon (local)".
                it.copy(nom = it.nom.take(12) + " (local)") else it
        }
        val ordre = 1 + (r.maxOfOrNull { it.ordre } ?: -1)
        /**
         * The target is appended last, and every entry is then renumbered 0 to n-1 by list
         * position.
         */
        r = (r + cible.copy(ordre = ordre, sup = 0L)).mapIndexed { i, e -> e.copy(ordre = i) }
        /**
         * The active profile moves to the target only when the replaced profile was active.
         */
        return Remplacement(r, if (actifAvant == ancienId) cible.id else actifAvant, ancienId)
    }

    fun retablir(local: List<SyncRegistre.Entree>, id: String): List<SyncRegistre.Entree>? {
        val entree = local.firstOrNull { it.id == id && it.sup > 0L } ?: return null
        var candidat = entree.nom
        var n = 2
        // Tries the stored name first, then its first 17 characters plus " 2", " 3" and so on,
        // until no other live entry matches case-insensitively: "Salon" beside a live "salon"
        // becomes "Salon 2".
        while (local.any { it.id != id && it.sup == 0L && it.nom.equals(candidat, ignoreCase = true) }) {
            candidat = entree.nom.take(17) + " " + n
            n++
        }
        return local.map { if (it.id == id) it.copy(nom = candidat, sup = 0L) else it }
    }

    /**
     * True only for a deleted entry whose deletion is under 30 days old.
     */
    fun recuperable(sup: Long, now: Long) = sup > 0L && now - sup < RETENTION_MS

    /**
     * Null or empty input gives an empty list; invalid ids are dropped and duplicates removed,
     * keeping first-seen order.
     */
    fun lireListe(s: String?) = (s ?: "").split(',').filter(PROFIL::matches).distinct()
    fun ecrireListe(l: Collection<String>) = l.filter(PROFIL::matches).distinct().joinToString(",")

    class Etapes(
        val sauvegarder: () -> Boolean,
        val preparer: () -> Unit,
        val appliquer: () -> Boolean,
        val annuler: () -> Unit,
        val memoriser: () -> Unit
    )

    /**
     * Returns null on success or an error code. Nothing else runs if saving fails, annuler runs
     * only after a failed apply, and memoriser runs only after a successful one.
     */
    fun executer(e: Etapes): String? {
        if (!e.sauvegarder()) return "sauvegarde-impossible"
        e.preparer()
        if (!e.appliquer()) {
            e.annuler()
            return "remplacement-impossible"
        }
        e.memoriser()
        return null
    }
}
