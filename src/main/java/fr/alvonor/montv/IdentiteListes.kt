package fr.alvonor.montv

/**
 * Identités de catalogue quand des sources se doublonnent : deux sources de même [Lid] n'en font
 * qu'une, et les identifiants locaux portant un rang de liste (`s<rang>~id`, voir [SyncCles])
 * sont renumérotés par une table rang → rang. Pur : aucun accès fichier ni préférence.
 */
object IdentiteListes {

    /** Plan des sources : celles gardées (la première de chaque Lid), la table des rangs, et
     *  s'il y avait des doublons. */
    class Plan(val gardees: List<Cfg>, val table: IntArray, val doublons: Boolean)

    fun planSources(sources: List<Cfg>): Plan {
        val gardees = ArrayList<Cfg>()
        val rangDuLid = HashMap<String, Int>()
        val table = IntArray(sources.size)
        for ((i, s) in sources.withIndex()) {
            val lid = Lid.of(s)
            // Une source sans identifiant ne se confond avec aucune autre.
            val deja = if (lid.isNotEmpty()) rangDuLid[lid] else null
            if (deja != null) { table[i] = deja; continue }
            table[i] = gardees.size
            if (lid.isNotEmpty()) rangDuLid[lid] = gardees.size
            gardees.add(s)
        }
        return Plan(gardees, table, gardees.size < sources.size)
    }

    fun table(sources: List<Cfg>): IntArray = planSources(sources).table

    /** Identifiant local renuméroté ; un rang hors table reste tel quel. */
    fun remapId(id: String, table: IntArray): String {
        val r = SyncCles.rang(id)
        val nouveau = if (r < table.size) table[r] else return id
        if (nouveau == r) return id
        return SyncCles.prefixe(nouveau) + SyncCles.brut(id)
    }

    /** Clé `GENRE:id` renumérotée ; une chaîne sans genre reste telle quelle. */
    fun remapCle(cle: String, table: IntArray): String {
        val p = cle.indexOf(':')
        if (p <= 0) return cle
        val id = cle.substring(p + 1)
        val r = remapId(id, table)
        return if (r == id) cle else cle.substring(0, p + 1) + r
    }

    /** Liste de clés renumérotée, sans doublon (la première gardée). */
    fun remapCles(l: List<String>, table: IntArray): List<String> =
        l.map { remapCle(it, table) }.distinct()

    /** Dates par clé : en cas de collision, la plus récente l'emporte. */
    fun remapDates(d: Map<String, Long>, table: IntArray): Map<String, Long> {
        val out = LinkedHashMap<String, Long>()
        for ((k, t) in d) {
            val n = remapCle(k, table)
            val avant = out[n]
            if (avant == null || t > avant) out[n] = t
        }
        return out
    }

    /** Likes et dislikes renumérotés ensemble : une clé qui se retrouve des deux côtés garde
     *  l'avis le plus récent selon [dates] (à égalité, le like). */
    fun arbitrerAvis(likes: List<String>, dislikes: List<String>, dates: Map<String, Long>,
                     table: IntArray): Pair<List<String>, List<String>> {
        fun datesDe(l: List<String>): Map<String, Long> {
            val m = HashMap<String, Long>()
            for (k in l) { val n = remapCle(k, table); m[n] = maxOf(m[n] ?: 0L, dates[k] ?: 0L) }
            return m
        }
        val dl = datesDe(likes); val dd = datesDe(dislikes)
        val l = remapCles(likes, table); val d = remapCles(dislikes, table)
        val conflits = l.toSet().intersect(d.toSet())
        val perdantsL = conflits.filter { (dd[it] ?: 0L) > (dl[it] ?: 0L) }.toSet()
        val perdantsD = conflits - perdantsL
        return l.filter { it !in perdantsL } to d.filter { it !in perdantsD }
    }

    /** Valeur JSON quelconque : chaque chaîne qui est une clé est renumérotée, y compris les
     *  clés d'objet (la première gardée en cas de collision). */
    private fun remapValeur(v: Any?, table: IntArray): Any? = when (v) {
        is String -> remapCle(v, table)
        is List<*> -> v.map { remapValeur(it, table) }
        is Map<*, *> -> {
            val out = LinkedHashMap<String, Any?>()
            for ((k, x) in v) {
                val n = remapCle(k.toString(), table)
                if (!out.containsKey(n)) out[n] = remapValeur(x, table)
            }
            out
        }
        else -> v
    }

    @Suppress("UNCHECKED_CAST")
    private fun remapObjets(l: List<Map<String, Any?>>, table: IntArray): List<Map<String, Any?>> =
        l.map { remapValeur(it, table) as Map<String, Any?> }

    fun remapHist(l: List<Map<String, Any?>>, table: IntArray): List<Map<String, Any?>> = remapObjets(l, table)

    fun remapFav(l: List<Map<String, Any?>>, table: IntArray): List<Map<String, Any?>> = remapObjets(l, table)

    fun remapSkipLearn(l: List<*>, table: IntArray): List<*> = remapValeur(l, table) as List<*>

    /** Avis perdus (texte JSON) renumérotés ; null si le texte est illisible. */
    fun remapAvisPerdus(json: String, table: IntArray): String? {
        val lu = try { JsonLite.lire(json) } catch (e: Exception) { return null } ?: return null
        return JsonLite.ecrire(remapValeur(lu, table))
    }

    /** Colonnes séparées par des tabulations : chacune qui est une clé est renumérotée. */
    private fun remapColonnes(l: String, table: IntArray): String =
        l.split('\t').joinToString("\t") { remapCle(it, table) }

    /** Lignes de vus : première colonne `GENRE:id`. */
    fun remapLignesVus(lignes: List<String>, table: IntArray): List<String> =
        lignes.map { l ->
            val t = l.indexOf('\t')
            if (t <= 0) remapCle(l, table) else remapCle(l.substring(0, t), table) + l.substring(t)
        }

    /** Lignes de profil : toute colonne portant une clé est renumérotée. */
    fun remapLignesProfil(lignes: List<String>, table: IntArray): List<String> =
        lignes.map { remapColonnes(it, table) }

    /** Formats `cle\t…` : la clé (ou l'identifiant seul si [cleSeule]) est renumérotée ; deux
     *  lignes qui tombent sur la même clé n'en font qu'une (la première gardée). */
    fun remapLignesCle(lignes: List<String>, table: IntArray, cleSeule: Boolean = false): List<String> {
        val vues = HashSet<String>()
        val out = ArrayList<String>(lignes.size)
        for (l in lignes) {
            val t = l.indexOf('\t')
            if (t <= 0) { out.add(l); continue }
            val cle = l.substring(0, t)
            val n = if (cleSeule) remapId(cle, table) else remapCle(cle, table)
            if (vues.add(n)) out.add(n + l.substring(t))
        }
        return out
    }

    /** Mémoire des renommages du foyer : ses clés suivent la table, la plus récente gardée. */
    fun renommerMemoFoyer(memo: Map<String, Pair<String, Long>>, table: IntArray): Map<String, Pair<String, Long>> {
        val out = LinkedHashMap<String, Pair<String, Long>>()
        for ((k, v) in memo) {
            val n = remapCle(k, table)
            val avant = out[n]
            if (avant == null || v.second > avant.second) out[n] = v
        }
        return out
    }
}
