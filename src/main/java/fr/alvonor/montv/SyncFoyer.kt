package fr.alvonor.montv

/**
 * Cœur du foyer SYNC : fusion clé par clé (le plus récent gagne, puis l'appareil),
 * noeuds JSON en clair/chiffrés, et (dé)codage typé des valeurs de préférences.
 *
 * L'état est une map `clé → (t, dev, v)`, où `v` est la valeur ENCODÉE (via
 * [typeTexte]… et relue par [lireType]).
 */
object SyncFoyer {

    const val ENTREES_MAX = 400
    const val SCHEMA = 1
    private const val TAILLE_MAX_VALEUR = 200_000
    /**
     * A key is "L:" or "R:" followed by 1 to 64 of letters, digits, _ . : or -. For example,
     * "R:theme" passes and "X:theme" fails.
     */
    private val CLE = Regex("^[LR]:[A-Za-z0-9_.:-]{1,64}$")

    data class Ent(val t: Long, val dev: String, val v: String)

    /** Résultat de la lecture d'un noeud. [chiffre] = la sauvegarde ÉTAIT chiffrée. */
    sealed class Lu {
        class Etat(val etat: Map<String, Ent>, val t: Long, val chiffre: Boolean) : Lu()
        object PhraseRequise : Lu()   // chiffré mais aucune phrase fournie
        object CleFausse : Lu()       // chiffré et déchiffrement/tag KO (mauvaise phrase)
        object Illisible : Lu()       // ni objet, ni version 1
        object Absent : Lu()          // corps JSON "null" : noeud absent
    }

    /** Résultat d'une fusion : l'état fusionné et les clés dont la valeur vient du distant. */
    class Fusion(val etat: Map<String, Ent>, val recus: List<String>)

    fun cleValide(k: String): Boolean = CLE.matches(k)

    /** Vrai si [a] l'emporte sur [b] : t plus récent, puis, à t égal et valeurs différentes, appareil le plus grand. */
    private fun gagne(a: Ent, b: Ent, clePrefixeR: Boolean): Boolean {
        /**
         * At equal t and different values, the greater device id wins on both sides, so two
         * devices merging each other's state pick the same winner.
         */
        if (a.t != b.t) return a.t > b.t
        /**
         * For an equal value, a returns false, so the existing entry is kept.
         */
        if (a.v == b.v) return false
        return a.dev > b.dev
    }

    /**
     * Fusion clé par clé. Les clés distantes invalides sont ignorées. [recus] liste les clés présentes
     * seulement dans le distant (hors [retirees]) et celles où le local perd ; un local sans `t` perd toujours.
     * Local seul garde le local.
     */
    fun fusionner(
        local: Map<String, Ent>,
        distant: Map<String, Ent>,
        retirees: Set<String> = emptySet(),
    ): Fusion {
        val out = LinkedHashMap<String, Ent>()
        val ecarts = ArrayList<String>()
        // Distant entries go in first and are then overridden by local winners. Invalid distant
        // keys are dropped entirely, not just left unreported.
        for ((k, e) in distant) if (cleValide(k)) {
            out[k] = e
            if (k !in local && k !in retirees) ecarts += k
        }
        for ((k, e) in local) {
            val dist = out[k]
            if (dist == null) { out[k] = e; continue }
            // With identical values only the newer t is kept, and the key is never reported as
            // received.
            if (dist.v == e.v) { if (e.t > dist.t) out[k] = e; continue } // même valeur : on garde le t le plus récent
            // This condition reduces to e.t != 0. A local entry with t = 0 always loses to a
            // differing distant value and is reported as received, even when the distant t is also
            // 0.
            val localGagne =
                if ((e.t != 0L || dist.t != 0L) && e.t != 0L) gagne(e, dist, k.startsWith("R:"))
                else false
            if (localGagne) out[k] = e
            else ecarts += k
        }
        return Fusion(out, ecarts)
    }

    /**
     * Sérialise l'état en JSON (clés triées). [cle]=null => texte clair ; sinon le champ d est chiffré.
     * [t] = horodatage du noeud. [dev] = appareil qui écrit.
     */
    fun versNoeud(etat: Map<String, Ent>, t: Long, dev: String, cle: ByteArray?): String {
        val eBloc = LinkedHashMap<String, Any>()
        // Sorting the keys makes the same state always serialize to the same text.
        for ((k, e) in etat.toSortedMap()) eBloc[k] = mapOf("t" to e.t, "d" to e.dev, "v" to e.v)
        val clair = JsonLite.ecrire(mapOf("v" to SCHEMA, "e" to eBloc))
        // Only the "d" field is encrypted. The t, dev and c fields stay readable so a node can be
        // classified without the key.
        val payload = if (cle != null) SyncCrypto.chiffrer(cle, clair.toByteArray(Charsets.UTF_8)) else clair
        return JsonLite.ecrire(mapOf("t" to t, "dev" to dev, "c" to (if (cle != null) 1 else 0), "d" to payload))
    }

    /**
     * Parse un noeud (corps brut). [cle] = clé du foyer s'il y en a une. [borneT] = maximum
     * admis pour les t des entrées et pour le t du noeud.
     */
    fun lireNoeud(corps: String, cle: ByteArray?, borneT: Long): Lu {
        if (corps.trim() == "null") return Lu.Absent
        return try {
            val top = JsonLite.objet(corps) ?: return Lu.Illisible
            val payload = top["d"] as? String ?: return Lu.Illisible
            val tNoeud = (top["t"] as? Number)?.toLong() ?: 0L
            // A missing c, or any value other than 1, is read as clear text.
            val chiffre = ((top["c"] as? Number)?.toInt() ?: 0) == 1
            val clair = if (chiffre) {
                // When the node is encrypted and no key is given, the result is PhraseRequise
                // before any decryption is attempted.
                if (cle == null) return Lu.PhraseRequise
                val brut = SyncCrypto.dechiffrer(cle, payload) ?: return Lu.CleFausse
                String(brut, Charsets.UTF_8)
            } else payload
            val eBloc = JsonLite.objet(clair) ?: return Lu.Illisible
            if ((eBloc["v"] as? Number)?.toInt() != SCHEMA) return Lu.Illisible
            val e = eBloc["e"] as? Map<*, *> ?: return Lu.Illisible
            // Too many entries rejects the whole node, whereas a bad single entry is only skipped.
            if (e.size > ENTREES_MAX) return Lu.Illisible // trop d'entrées
            val etat = LinkedHashMap<String, Ent>()
            for ((k, v) in e) {
                val key = k as? String ?: continue
                if (!cleValide(key)) continue
                val m = v as? Map<*, *> ?: continue
                val vv = m["v"] as? String ?: continue
                if (vv.length > TAILLE_MAX_VALEUR) continue // valeur trop longue : ignorée
                // An entry's t is clamped into [0, borneT]. For example, -5 becomes 0 and borneT +
                // 10 becomes borneT.
                val ti = minOf(maxOf(0L, (m["t"] as? Number)?.toLong() ?: 0L), borneT)
                // A device id is kept only if it is 1 to 40 characters long, otherwise it becomes
                // "inconnu".
                val dv = (m["d"] as? String)?.takeIf { it.length in 1..40 } ?: "inconnu"
                etat[key] = Ent(ti, dv, vv)
            }
            // The node t is capped at borneT but not floored at 0.
            Lu.Etat(etat, minOf(tNoeud, borneT), chiffre)
        } catch (e: JsonLite.Invalide) { Lu.Illisible }
        catch (e: ClassCastException) { Lu.Illisible } // JSON bien formé mais de forme inattendue
    }

    // ── (dé)codage typé des valeurs : {"k":"s|b|i|l|f|S","v":...} ─────────────────
    fun typeTexte(s: String) = JsonLite.ecrire(mapOf("k" to "s", "v" to s))
    fun typeBool(b: Boolean) = JsonLite.ecrire(mapOf("k" to "b", "v" to b))
    fun typeInt(i: Int) = JsonLite.ecrire(mapOf("k" to "i", "v" to i))
    fun typeLong(l: Long) = JsonLite.ecrire(mapOf("k" to "l", "v" to l))
    /**
     * A Float is stored as a Double and narrowed back by lireType.
     */
    fun typeFloat(f: Float) = JsonLite.ecrire(mapOf("k" to "f", "v" to f.toDouble()))
    /**
     * Sorting makes equal sets encode to the same text.
     */
    fun typeEnsemble(s: Set<String>) = JsonLite.ecrire(mapOf("k" to "S", "v" to s.sorted()))

    /** Décode un type encodé ci-dessus ; null si invalide. */
    fun lireType(json: String): Any? = try {
        // Any parse or cast failure ends in the catch and yields null.
        val m = JsonLite.objet(json)
        val v = m?.get("v")
        when (m?.get("k")) {
            "s" -> v as? String
            "b" -> v as? Boolean
            "i" -> (v as? Number)?.toInt()
            "l" -> (v as? Number)?.toLong()
            "f" -> (v as? Number)?.toFloat()
            "S" -> (v as? List<*>)?.let { lst -> if (lst.all { it is String }) lst.map { it as String }.toSet() else null }
            else -> null
        }
    } catch (e: Exception) { null }
}
