/*
 * Migrates catalogue identifiers when sources are duplicated: a snapshot of the current state is
 * turned into a list of writes, staged in a store, replayed on a target, validated, and only then
 * erased from the store. `assurer` drives the whole flow: it resumes a ready stage first, or else
 * reads a snapshot, checks `reporte`, plans through `planifier` and `doublons`, and calls `ranger`
 * then `reprendre`. The store is the only state shared between runs. The `pret` flag is written
 * last, so its presence marks a complete stage. The store is cleared only after validation
 * succeeds, so a replay that is interrupted is retried on the next call.
 */
package fr.alvonor.montv

import java.io.IOException

/**
 * Migration des identités de catalogue : planifier les écritures, les ranger
 * dans un magasin d'étape, puis les rejouer sur la cible et la valider.
 */
object MigrationMoteur {

    /**
     * Preference file names used as the `fichier` of `Pref` and `Ensemble` writes; the profile
     * files are built separately as `montv-p<profil>`.
     */
    const val FOYER = "montv"
    const val APPAREIL = "montv-appareil"

    /** Clé de la mémoire des renommages du foyer, dans le fichier appareil. */
    const val MEMO = "syncFoyerH"

    /** Clés de préférences portant un identifiant de catalogue, en fichier foyer. */
    private val ENSEMBLES_FOYER = listOf("shown", "hidden", "locked")

    /** Autres fichiers portant des identifiants : listes de clés. */
    private val FICHIERS_CLE = listOf("meta.txt", "studios.txt", "cast.txt", "audio-langs.txt")

    /** Vrai si les écritures ne touchent que la mémoire du foyer. */
    private fun memoSeul(e: List<Ecriture>): Boolean =
        e.isNotEmpty() && e.all { it is Ecriture.Pref && it.fichier == APPAREIL && it.cle == MEMO }

    /**
     * Entry names inside the store. The plan holds the ordered operations, and the flag exists
     * only once `ranger` has finished writing everything else.
     */
    private const val PLAN = "plan.json"
    private const val PRET = "pret"

    /** État lu par Application avant planification. */
    class Instantane(
        val sources: List<Cfg>,
        val memo: Map<String, Pair<String, Long>>,
        val foyer: Map<String, Set<String>> = emptyMap(),
        val profils: Map<String, Map<String, String?>> = emptyMap(),
        val fichiers: Map<String, List<String>> = emptyMap(),
        val probe: String? = null,
        /** Clés de préférences dont la lecture a échoué : la migration est
         *  alors reportée. */
        val illisibles: Set<String> = emptySet()
    )

    /**
     * The four kinds of writes, recorded in the plan under the codes p, e, f and x. The bytes of a
     * `Fichier` are stored apart, in an entry named after the write's index.
     */
    sealed class Ecriture {
        class Pref(val fichier: String, val cle: String, val valeur: String) : Ecriture()
        class Ensemble(val fichier: String, val cle: String, val valeurs: List<String>) : Ecriture()
        class Fichier(val chemin: String, val octets: ByteArray) : Ecriture()
        class Purge(val dossier: String, val prefixes: List<String>) : Ecriture()
    }

    /**
     * Profile keys whose JSON shape `reporte` checks strictly. The date keys are also remapped in
     * `doublons`.
     */
    private val CLES_LISTES = listOf("likes", "dislikes", "resumeHidden")
    private val CLES_DATES = listOf("tasteT", "favT", "histRetT", "masqueT")

    /** Vrai si la migration doit attendre : des doublons sont à fusionner mais
     *  une donnée nécessaire est illisible. */
    fun reporte(i: Instantane): Boolean {
        // Sans doublon de sources, il n'y a rien à fusionner.
        if (!IdentiteListes.planSources(i.sources).doublons) return false
        // Any preference that could not be read postpones the migration, but only when there are
        // duplicates to merge.
        if (i.illisibles.isNotEmpty()) return true
        for ((_, p) in i.profils) {
            for (c in CLES_LISTES) {
                val t = p[c] ?: continue
                // The strict readers return null on the wrong shape, so a malformed value
                // postpones the migration here. `doublons` would otherwise skip that value
                // silently and leave it with old identifiers.
                if (listeDeCles(t) == null) return true
            }
            for (c in CLES_DATES) {
                val t = p[c] ?: continue
                if (tableDeDates(t) == null) return true
            }
            for (c in listOf("hist", "fav")) {
                val t = p[c] ?: continue
                if (listeDeObjets(t) == null) return true
            }
            val t = p["skipLearn"]
            if (t != null) {
                // For skipLearn only a top-level list is required; its elements are passed as they
                // are to `remapSkipLearn`.
                val lu = try { JsonLite.lire(t) } catch (_: Exception) { null }
                if (lu !is List<*>) return true
            }
        }
        return false
    }

    /**
     * The memo rename is computed even when there are no duplicates. An empty result means nothing
     * needs to change, and `assurer` then reports RIEN.
     */
    fun planifier(i: Instantane): List<Ecriture> {
        val e = ArrayList<Ecriture>()
        val plan = IdentiteListes.planSources(i.sources)
        val renomme = IdentiteListes.renommerMemoFoyer(i.memo, IdentiteListes.table(i.sources))
        // The memo is rewritten only when the rename changed it. Each pair is stored as a
        // two-element JSON list [name, number].
        if (renomme != i.memo) {
            e += Ecriture.Pref(APPAREIL, MEMO, JsonLite.ecrire(renomme.mapValues { listOf(it.value.first, it.value.second) }))
        }
        if (plan.doublons) doublons(i, plan, e)
        return e
    }

    /** Lectures strictes : null si le JSON n'a pas la forme attendue. */
    private fun listeDeCles(s: String): List<String>? = try {
        (JsonLite.lire(s) as? List<*>)?.let { r -> if (r.all { it is String }) r.map { it as String } else null }
    } catch (_: Exception) { null }

    /**
     * Every value must be a number and is cut to Long, for example {"a": 1.9} gives a → 1. A
     * LinkedHashMap keeps the key order, so the later comparison with the remapped table is not
     * affected by reordering.
     */
    private fun tableDeDates(s: String): Map<String, Long>? = try {
        JsonLite.objet(s)?.let { o ->
            if (o.values.all { it is Number })
                LinkedHashMap<String, Long>().also { m -> for ((k, v) in o) m[k] = (v as Number).toLong() }
            else null
        }
    } catch (_: Exception) { null }

    /**
     * Keys are turned into strings with toString, so every item becomes a string-keyed map
     * whatever the parser returned.
     */
    private fun listeDeObjets(s: String): List<Map<String, Any?>>? = try {
        (JsonLite.lire(s) as? List<*>)?.let { r ->
            if (r.all { it is Map<*, *> })
                r.map { o ->
                    LinkedHashMap<String, Any?>().apply {
                        for ((k, v) in (o as Map<*, *>)) put(k.toString(), v)
                    }
                }
            else null
        }
    } catch (_: Exception) { null }

    /**
     * Each line ends with a newline: ["a","b"] gives "a\nb\n", 4 bytes. An empty list gives zero
     * bytes, not a lone newline.
     */
    private fun octets(l: List<String>): ByteArray =
        (if (l.isEmpty()) "" else l.joinToString("\n") + "\n").toByteArray(Charsets.UTF_8)

    /** Une source en objet JSON. */
    private fun cfgJson(x: Cfg): Map<String, Any?> = linkedMapOf(
        "mode" to x.mode, "server" to x.server, "user" to x.user,
        "pass" to x.pass, "m3u" to x.m3u)

    /**
     * Appends the writes that merge duplicate sources. Every value is remapped through
     * `plan.table`, and a write is added only when the remapped value differs from what was read.
     */
    private fun doublons(i: Instantane, plan: IdentiteListes.Plan, e: MutableList<Ecriture>) {
        val table = plan.table
        // La première source gardée devient la source principale du foyer.
        val canonique = plan.gardees.first()
        // The main source goes into the five single preferences. The other kept sources are
        // serialised together as a JSON array in extraSources.
        e += Ecriture.Pref(FOYER, "mode", canonique.mode)
        e += Ecriture.Pref(FOYER, "server", canonique.server)
        e += Ecriture.Pref(FOYER, "user", canonique.user)
        e += Ecriture.Pref(FOYER, "pass", canonique.pass)
        e += Ecriture.Pref(FOYER, "m3u", canonique.m3u)
        e += Ecriture.Pref(FOYER, "extraSources",
            JsonLite.ecrire(plan.gardees.drop(1).map { cfgJson(it) }))
        val avisPerdus = "avis-perdus-"
        for (c in ENSEMBLES_FOYER) {
            val l = i.foyer[c] ?: continue
            // The set is sorted before remapping so the order of the output list does not depend
            // on the set's own order. The comparison is between sets, so a change of order alone
            // never causes a write.
            val remappe = IdentiteListes.remapCles(l.sorted(), table).toSet()
            if (remappe != l) e += Ecriture.Ensemble(FOYER, c, remappe.toList())
        }
        i.foyer["incompat"]?.let { l ->
            val r = l.mapTo(LinkedHashSet()) { k -> IdentiteListes.remapId(k, table) }
            if (r != l) e += Ecriture.Ensemble(FOYER, "incompat", r.toList())
        }
        for ((profil, p) in i.profils) {
            val pf = "montv-p$profil"
            val likes0 = p["likes"]?.let { listeDeCles(it) }
            val dislikes0 = p["dislikes"]?.let { listeDeCles(it) }
            // Les deux listes lisibles : arbitrage commun selon les dates d'avis.
            if (likes0 != null && dislikes0 != null) {
                val dates = p["tasteT"]?.let { tableDeDates(it) } ?: emptyMap()
                val (likes, dislikes) = IdentiteListes.arbitrerAvis(likes0, dislikes0, dates, table)
                if (likes != likes0) e += Ecriture.Pref(pf, "likes", JsonLite.ecrire(likes))
                if (dislikes != dislikes0) e += Ecriture.Pref(pf, "dislikes", JsonLite.ecrire(dislikes))
            } else for (c in listOf("likes", "dislikes")) {
                val l = (if (c == "likes") likes0 else dislikes0) ?: continue
                val r = IdentiteListes.remapCles(l, table)
                if (r != l) e += Ecriture.Pref(pf, c, JsonLite.ecrire(r))
            }
            p["resumeHidden"]?.let { t ->
                listeDeCles(t)?.let { l -> val r = IdentiteListes.remapCles(l, table); if (r != l) e += Ecriture.Pref(pf, "resumeHidden", JsonLite.ecrire(r)) }
            }
            p["skipLearn"]?.let { t ->
                val noms = try { JsonLite.lire(t) as? List<*> } catch (_: Exception) { null }
                val r = noms?.let { n -> IdentiteListes.remapSkipLearn(n, table) }
                if (r != null && r != noms) e += Ecriture.Pref(pf, "skipLearn", JsonLite.ecrire(r))
            }
            // The file's lines are joined without a trailing newline. The result is written back
            // with the default UTF-8 encoding of `toByteArray`.
            i.fichiers["$avisPerdus$profil.json"]?.let { lignes ->
                val texte = lignes.joinToString("\n")
                // null = fichier illisible : rien n'est réécrit.
                val r = IdentiteListes.remapAvisPerdus(texte, table)
                if (r != null && r != texte) e += Ecriture.Fichier("$avisPerdus$profil.json", r.toByteArray())
            }
            for (c in CLES_DATES) {
                val t = p[c] ?: continue
                val d = tableDeDates(t) ?: continue
                val r = IdentiteListes.remapDates(d, table)
                if (r != d) e += Ecriture.Pref(pf, c, JsonLite.ecrire(r))
            }
            p["hist"]?.let { t ->
                listeDeObjets(t)?.let { l ->
                    val r = IdentiteListes.remapHist(l, table)
                    if (r != l) e += Ecriture.Pref(pf, "hist", JsonLite.ecrire(r))
                }
            }
            p["fav"]?.let { t ->
                listeDeObjets(t)?.let { l ->
                    val r = IdentiteListes.remapFav(l, table)
                    if (r != l) e += Ecriture.Pref(pf, "fav", JsonLite.ecrire(r))
                }
            }
            i.fichiers["profils/$profil/seen.txt"]?.let { l ->
                val r = IdentiteListes.remapLignesVus(l, table)
                if (r != l) e += Ecriture.Fichier("profils/$profil/seen.txt", octets(r))
            }
            i.fichiers["profils/$profil/profil.txt"]?.let { l ->
                val r = IdentiteListes.remapLignesProfil(l, table)
                if (r != l) e += Ecriture.Fichier("profils/$profil/profil.txt", octets(r))
            }
        }
        // Plain key-list files share `remapLignesCle`; series-genres.txt calls it with an extra
        // flag set to true.
        for (c in FICHIERS_CLE) i.fichiers[c]?.let { l ->
            val r = IdentiteListes.remapLignesCle(l, table)
            if (r != l) e += Ecriture.Fichier(c, octets(r))
        }
        i.fichiers["series-genres.txt"]?.let { l ->
            val r = IdentiteListes.remapLignesCle(l, table, true)
            if (r != l) e += Ecriture.Fichier("series-genres.txt", octets(r))
        }
        i.probe?.let { brut ->
            // null = JSON illisible ou non-objet : le fichier reste tel quel.
            val probes = try { JsonLite.objet(brut) } catch (_: Exception) { null }
            if (probes != null) {
                // La première entrée arrivée sur une clé remappée est gardée.
                var modifie = false
                val vus = LinkedHashSet<String>()
                val sortie = LinkedHashMap<String, Any?>()
                // Example: if keys "a" and "b" both remap to "c", only the value of "a" is kept
                // under "c", and `modifie` becomes true.
                for (cle in probes.keys) {
                    val nouvelle = IdentiteListes.remapCle(cle, table)
                    if (nouvelle != cle) modifie = true
                    if (vus.add(nouvelle)) sortie[nouvelle] = probes[cle]
                }
                if (modifie) e += Ecriture.Fichier("probe.json",
                    JsonLite.ecrire(sortie).toByteArray(Charsets.UTF_8))
            }
        }
        // Both purges are always appended whenever there are duplicates, so a merge never produces
        // an empty plan.
        e += Ecriture.Purge("cache", listOf("info_", "si_"))
        e += Ecriture.Purge("files", listOf("rows_"))
    }

    /**
     * Clears the store, writes each `Fichier` body, then the plan, then the flag. If an
     * IOException interrupts this, no flag exists, and the next `assurer` treats the store as
     * empty and starts over.
     */
    @Throws(IOException::class)
    fun ranger(e: List<Ecriture>, m: Magasin) {
        m.effacerTout()
        val plan = ArrayList<Map<String, Any?>>()
        for ((n, w) in e.withIndex()) when (w) {
            is Ecriture.Pref -> plan += mapOf("t" to "p", "f" to w.fichier, "k" to w.cle, "v" to w.valeur)
            is Ecriture.Ensemble -> plan += mapOf("t" to "e", "f" to w.fichier, "k" to w.cle, "v" to w.valeurs)
            is Ecriture.Fichier -> {
                m.ecrire("$n.bin", w.octets)
                // The recorded length lets `lirePlan` detect a body that is missing or truncated.
                plan += mapOf("t" to "f", "p" to w.chemin, "n" to "$n.bin", "l" to w.octets.size)
            }
            is Ecriture.Purge -> plan += mapOf("t" to "x", "d" to w.dossier, "p" to w.prefixes)
        }
        m.ecrire(PLAN, JsonLite.ecrire(plan).toByteArray(Charsets.UTF_8))
        // Dernier geste : tant que ce drapeau manque, l'étape est réputée ABSENTE.
        m.ecrire(PRET, "1".toByteArray(Charsets.UTF_8))
    }

    /**
     * Only the flag is checked here; whether the plan can actually be read is decided by
     * `lirePlan`.
     */
    fun etapePrete(m: Magasin): Boolean = m.existe(PRET)

    /**
     * Outcome of `assurer`. Only REPRISE and FAIT mean the target was changed.
     */
    enum class Resultat {
        RIEN,
        /** Étape déjà prête, relue, jouée et validée. */
        REPRISE,
        /** Instantané lu, sauvegardé si utile, magasin d'étape préparé et repris. */
        FAIT,
        SAUVEGARDE_IMPOSSIBLE,
        REPORTE
    }

    /**
     * Reprend d'abord une étape prête et lisible ; sinon lit l'instantané,
     * planifie, sauvegarde si besoin, range puis rejoue l'étape.
     */
    @Throws(IOException::class)
    fun assurer(
        lire: () -> Instantane,
        sauvegarde: () -> Boolean,
        m: Magasin,
        cible: Cible
    ): Resultat {
        // A ready stage is replayed as it is, without reading a new snapshot. If the plan cannot
        // be read, control falls through and planning restarts from scratch.
        if (etapePrete(m)) {
            val plan = try {
                lirePlan(m)
                true
            } catch (_: IllegalStateException) {
                false
            }
            if (plan) {
                reprendre(m, cible)
                return Resultat.REPRISE
            }
        }

        // Removes any leftover or unreadable stage before a new plan is built.
        m.effacerTout()
        val instantane = lire()
        if (reporte(instantane)) return Resultat.REPORTE
        val ecritures = planifier(instantane)
        if (ecritures.isEmpty()) return Resultat.RIEN
        // Une écriture limitée à la mémoire ne demande pas de sauvegarde.
        if (!memoSeul(ecritures) && !sauvegarde()) return Resultat.SAUVEGARDE_IMPOSSIBLE
        ranger(ecritures, m)
        reprendre(m, cible)
        return Resultat.FAIT
    }

    /**
     * Checks every operation before any of them is applied, so a damaged plan changes nothing on
     * the target. Every failure is raised as IllegalStateException.
     */
    private fun lirePlan(m: Magasin): List<Map<*, *>> {
        if (!m.existe(PRET)) throw IllegalStateException("étape non prête")
        val texte = m.lire(PLAN) ?: throw IllegalStateException("plan absent")
        val plan = try {
            JsonLite.lire(String(texte, Charsets.UTF_8)) as? List<*>
        } catch (_: Exception) { null }
        plan ?: throw IllegalStateException("plan illisible")
        // Forme de chaque opération vérifiée avant toute action sur la cible.
        val ops = ArrayList<Map<*, *>>(plan.size)
        for (element in plan) {
            val op = element as? Map<*, *> ?: throw IllegalStateException("plan illisible")
            val formeConnue = when (op["t"]) {
                "p" -> op["f"] is String && op["k"] is String && op["v"] is String
                "e" -> op["f"] is String && op["k"] is String && (op["v"] as? List<*>)?.all { it is String } == true
                "f" -> {
                    if (op["p"] !is String || op["n"] !is String || op["l"] !is Number) false
                    else {
                        // Le fichier d'étape doit exister et avoir la taille annoncée.
                        val octets = m.lire(op["n"] as String) ?: throw IllegalStateException("étape altérée")
                        // Example: the plan announces "l": 120, but the body has 100 bytes, so the
                        // stage is treated as altered.
                        if (octets.size.toLong() != op["l"].let { (it as Number).toLong() }) {
                            throw IllegalStateException("étape altérée")
                        }
                        true
                    }
                }
                "x" -> op["d"] is String && (op["p"] as? List<*>)?.all { it is String } == true
                else -> false
            }
            if (!formeConnue) throw IllegalStateException("plan illisible")
            ops += op
        }
        return ops
    }

    /** Rejoue le plan sur la cible, la valide, puis seulement efface l'étape. */
    @Throws(IOException::class)
    fun reprendre(m: Magasin, cible: Cible): Boolean {
        if (!m.existe(PRET)) return false
        // Errors from `lirePlan` propagate here. In `assurer` this happens only right after
        // `ranger`, because the resume path reads the plan beforehand.
        for (op in lirePlan(m)) when (op["t"]) {
            "p" -> cible.poserPref(op["f"] as String, op["k"] as String, op["v"] as String)
            "e" -> cible.poserEnsemble(op["f"] as String, op["k"] as String, (op["v"] as List<*>).map { it as String })
            "f" -> {
                val chemin = op["p"] as String
                // The body is read again for the replay, even though `lirePlan` has just checked
                // it.
                val octets = m.lire(op["n"] as String) ?: throw IllegalStateException("étape altérée")
                cible.ecrireFichier(chemin, octets)
            }
            "x" -> cible.purger(op["d"] as String, (op["p"] as List<*>).map { it as String })
            else -> throw IllegalStateException("plan illisible")
        }
        // If validation fails, the store is not cleared, so the same stage is replayed on the next
        // `assurer` call.
        if (!cible.valider()) throw IOException("validation")
        m.effacerTout()
        return true
    }

    /** Magasin d'étape propre au moteur. */
    interface Magasin {
        fun existe(nom: String): Boolean
        /** `null` = fichier absent ou illisible. */
        fun lire(nom: String): ByteArray?
        @Throws(IOException::class)
        fun ecrire(nom: String, octets: ByteArray)
        fun effacerTout()
    }

    /** Destination des écritures rejouées. */
    interface Cible {
        fun poserPref(fichier: String, cle: String, valeur: String)
        fun poserEnsemble(fichier: String, cle: String, valeurs: List<String>)
        @Throws(IOException::class)
        fun ecrireFichier(chemin: String, octets: ByteArray)
        fun purger(dossier: String, prefixes: List<String>)
        fun valider(): Boolean
    }
}
