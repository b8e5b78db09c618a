package fr.alvonor.montv

import java.util.TreeMap

/**
 * Logique pure (sans Android) de la numérotation des chaînes : une table
 * numéro ⇄ chaîne par section, numéros officiels, manuels ou auto, clés
 * désaffectées, et persistance JSON compacte.
 */
object NumerotationRegles {

    const val AUTO = 'A'
    const val CHIFFRES_MAX = 4
    const val DESAFFECTEES_MAX = 2000
    const val ENTREES_MAX = 2000
    const val MANUEL = 'M'
    const val NUMERO_MAX = 9999
    const val OFFICIEL = 'O'
    private const val VERSION = 1

    /** Association numéro ⇄ chaîne pour une clé stable. origine : 'O' officiel, 'A' auto, 'M' manuel. */
    class Entree(val numero: Int, val cle: String, val nom: String, val origine: Char)

    /** Chaîne à numéroter, dans l'ordre voulu ; [officiel] = numéro officiel proposé (hors 1..9999 si aucun). */
    class Candidat(val cle: String, val nom: String, val officiel: Int)

    /** Issue d'une affectation manuelle. */
    sealed class Resultat {
        /** Numéro hors bornes ou clé vide. */
        object HorsBornes : Resultat()

        /** [numero] déjà pris par une autre chaîne. */
        class Occupe(val numero: Int, val par: Entree) : Resultat()

        /** Nouvelle table ; [ancien] = numéro précédent de la chaîne (0 si aucun). */
        class Ok(val table: Table, val ancien: Int) : Resultat()

        /** Table pleine. */
        object Plein : Resultat()
    }

    /**
     * Vue pré-indexée (immuable) — toutes les recherches de la numérotation
     * passent par là : O(1) en numéro comme en clé.
     */
    class Table private constructor(
        val entrees: List<Entree>,              // triées par numéro
        val desaffectees: List<String>,         // clés libérées par l'utilisateur
        val dernierAuto: Int                    // dernier numéro auto affecté (0 si aucun)
    ) {
        private val parNumero = HashMap<Int, Entree>(entrees.size * 2)
        private val parCle = HashMap<String, Entree>(entrees.size * 2)
        val numeros: IntArray
        private val desSet = HashSet<String>(desaffectees)

        // Index secondaires par partie de base (tout après le premier '/') :
        // la résolution des clés préfixées ne parcourt ainsi que les entrées
        // de même base au lieu de toute la table.
        private val parBase = HashMap<String, ArrayList<Entree>>()
        private val desParBase = HashMap<String, ArrayList<String>>()

        init {
            val n = IntArray(entrees.size)
            for (i in n.indices) {
                val e = entrees[i]
                n[i] = e.numero
                parNumero[e.numero] = e
                parCle[e.cle] = e
                parBase.getOrPut(e.cle.base()) { ArrayList(1) }.add(e)
            }
            numeros = n
            for (clé in desaffectees) {
                desParBase.getOrPut(clé.base()) { ArrayList(1) }.add(clé)
            }
        }

        /** Entrées de même partie de base. */
        internal fun entreesDeBase(b: String): List<Entree> = parBase[b] ?: emptyList()
        internal fun desaffecteesDeBase(b: String): List<String> = desParBase[b] ?: emptyList()

        val vide get() = entrees.isEmpty()
        fun duNumero(n: Int): Entree? = parNumero[n]
        fun deCleExacte(cle: String): Entree? = parCle[cle]
        fun estDesaffecteeExacte(cle: String) = desSet.contains(cle)
        /**
         * Entries are sorted by number, so the last one is the largest.
         */
        fun plusGrandNumero(): Int = if (numeros.isEmpty()) 0 else numeros[numeros.size - 1]

        companion object {
            val VIDE = Table(emptyList(), emptyList(), 0)
            fun de(entrees: Collection<Entree>, desaffectees: Collection<String>, dernierAuto: Int): Table {
                // validation d'entrée défensive : un numéro hors bornes ou une
                // clé vide est ignoré ; les numéros et clés en doublon sont
                // dédoublonnés (premier gagnant) pour préserver l'invariant
                // bidirectionnel numéro⇄chaîne.
                val numerosVus = HashSet<Int>()
                val clesVues = HashSet<String>()
                val e = ArrayList<Entree>()
                for (x in entrees) {
                    if (x.numero !in 1..NUMERO_MAX || x.cle.isEmpty()) continue
                    // The cap is checked after validation, so rejected entries do not count toward
                    // it.
                    if (e.size >= ENTREES_MAX) break
                    // Thanks to short-circuit evaluation the first entry wins for each number and
                    // each key, which keeps number ⇄ key one-to-one.
                    if (numerosVus.add(x.numero) && clesVues.add(x.cle)) e.add(x)
                }
                if (e.size > 1) e.sortBy { it.numero }
                val d = LinkedHashSet<String>()
                // A key that still has an entry cannot also be released.
                for (x in desaffectees) if (x.isNotEmpty() && x !in clesVues) d.add(x)
                // plafond : on garde les DERNIÈRES désaffectées (les plus
                // récentes), pas les plus anciennes
                if (d.size > DESAFFECTEES_MAX) {
                    // With 2005 released keys, the first 5 inserted are dropped.
                    val keep = d.toList().takeLast(DESAFFECTEES_MAX)
                    d.clear(); d.addAll(keep)
                }
                // dernierAuto is clamped to 0..9999.
                return Table(e, d.toList(), dernierAuto.coerceIn(0, NUMERO_MAX))
            }
        }
    }

    // --- Normalisation & correspondance des clés ----------------------------
    fun nomNormalise(nom: String): String {
        val n = java.text.Normalizer.normalize(nom, java.text.Normalizer.Form.NFD)
        val sb = StringBuilder(n.length)
        for (c in n) if (c.isLetterOrDigit()) sb.append(c.lowercaseChar())
        return sb.toString()
    }

    /** Partie préfixe d'une clé (avant le premier '/'), "" si la clé n'a pas de '/'. */
    private fun String.prefixe(): String = substringBefore('/', "")

    /** Partie de base d'une clé (après le premier '/'), la clé entière si elle n'a pas de '/'. */
    private fun String.base(): String = substringAfter('/', this)

    // Deux préfixes sont compatibles s'ils sont égaux ou si l'un vaut "?"
    // (préfixe inconnu, compatible avec tout).
    private fun prefixesCompatibles(a: String, b: String) = a == b || a == "?" || b == "?"

    private const val OTHER = "?"

    // --- Cœur de résolution --------------------------------------------------
    fun entreeDeCle(t: Table, cle: String): Entree? {
        // Empty keys never reach the table, so an empty key finds nothing here and is rejected
        // just below.
        t.deCleExacte(cle)?.let { return it }
        if (cle.isEmpty()) return null
        val p = cle.prefixe()
        var unique: Entree? = null
        // seules les entrées de MÊME partie de base peuvent correspondre ; le
        // cas exact ayant échoué, il faut un préfixe différent dont l'un des
        // deux est inconnu ("?").
        for (e in t.entreesDeBase(cle.base())) {
            if (e.cle == cle) continue
            val pe = e.cle.prefixe()
            // A neighbour matches only when the two prefixes differ and one of them is "?". Two
            // such neighbours make the key ambiguous, so it resolves to nothing rather than to
            // either one.
            if (pe != p && (p == OTHER || pe == OTHER)) {
                if (unique != null) return null        // ambiguïté → abandon
                unique = e
            }
        }
        return unique
    }

    fun numeroDe(t: Table, cle: String): Int = entreeDeCle(t, cle)?.numero ?: 0

    fun estDesaffectee(t: Table, cle: String): Boolean {
        if (t.estDesaffecteeExacte(cle)) return true
        if (t.desaffectees.isEmpty()) return false
        val p = cle.prefixe()
        // même règle que entreeDeCle : même base, préfixes différents dont un inconnu
        for (d in t.desaffecteesDeBase(cle.base())) {
            val pd = d.prefixe()
            if (pd != p && (p == OTHER || pd == OTHER)) return true
        }
        return false
    }

    /** Premier numéro auto : juste après le plus grand officiel, borné à 1..9999. */
    fun debutAuto(plusGrandOfficiel: Int): Int = (plusGrandOfficiel + 1).coerceIn(1, NUMERO_MAX)

    /**
     * Complète [t] avec les candidats de [ordre] encore absents et non désaffectés :
     * une entrée orpheline (clé hors [ordre] et hors [toutes]) de même base ou de même
     * nom normalisé, si elle est unique, est reprise par le candidat ; sinon le
     * candidat reçoit son numéro officiel s'il est libre, ou le prochain numéro auto
     * à partir de [debutAuto]. Renvoie [t] tel quel si rien ne change.
     */
    fun completer(t: Table, ordre: List<Candidat>, debutAuto: Int, toutes: Set<String>? = null): Table {
        if (ordre.isEmpty()) return t
        val parCle = LinkedHashMap<String, Entree>()
        for (e in t.entrees) parCle[e.cle] = e
        val numerosPris = HashSet<Int>()
        for (e in t.entrees) numerosPris.add(e.numero)
        val cles = HashSet<String>()
        for (c in ordre) cles.add(c.cle)
        if (toutes != null) cles.addAll(toutes)
        var orphelines: ArrayList<Entree>? = null
        var modifie = false
        for (c in ordre) {
            if (parCle.containsKey(c.cle) || estDesaffectee(t, c.cle)) continue
            if (orphelines == null) {
                orphelines = ArrayList()
                // Orphans are collected once, lazily, from entries whose key is in neither ordre
                // nor toutes. They can only shrink afterwards.
                for (e in parCle.values) if (!cles.contains(e.cle)) orphelines.add(e)
            }
            // With no orphans left, no later candidate can be reclaimed. They are all numbered in
            // the second pass.
            if (orphelines.isEmpty()) break
            val p = c.cle.prefixe()
            val b = c.cle.base()
            val nn = nomNormalise(c.nom)
            // A unique same-base orphan with a compatible prefix wins. When there are zero or
            // several, the match falls back to a unique orphan with the same normalized name.
            val memeBase = orphelines.filter { it.cle.base() == b && prefixesCompatibles(it.cle.prefixe(), p) }
            val reprise = if (memeBase.size == 1) {
                memeBase[0]
            } else if (nn.isNotEmpty()) {
                orphelines.filter { nomNormalise(it.nom) == nn && prefixesCompatibles(it.cle.prefixe(), p) }
                    .takeIf { it.size == 1 }?.get(0)
            } else {
                null
            }
            if (reprise != null) {
                orphelines.remove(reprise)
                parCle.remove(reprise.cle)
                // The candidate takes over the orphan's number and origin under its own key and
                // name.
                parCle[c.cle] = Entree(reprise.numero, c.cle, c.nom, reprise.origine)
                modifie = true
            }
        }
        // The table is rebuilt so that reclaimed keys leave the released list before the remaining
        // candidates are computed.
        val t1 = Table.de(parCle.values, t.desaffectees, t.dernierAuto)
        val placees = HashSet<String>()
        for (e in t1.entrees) placees.add(e.cle)
        val restants = ArrayList<Candidat>()
        for (c in ordre) if (!placees.contains(c.cle) && !estDesaffectee(t1, c.cle)) restants.add(c)
        // The same instance is returned when nothing changed, so callers can compare by identity.
        if (restants.isEmpty()) return if (modifie) t1 else t
        val entrees = ArrayList<Entree>()
        for (e in t1.entrees) entrees.add(e)
        val pris = HashSet<Int>()
        for (e in entrees) pris.add(e.numero)
        val sansOfficiel = ArrayList<Candidat>()
        for (c in restants) {
            if (entrees.size >= ENTREES_MAX) break
            // pris.add both tests and reserves the number. A candidate whose official number is
            // already taken falls through to auto numbering.
            if (c.officiel in 1..NUMERO_MAX && pris.add(c.officiel)) {
                entrees.add(Entree(c.officiel, c.cle, c.nom, OFFICIEL))
                modifie = true
                continue
            }
            sansOfficiel.add(c)
        }
        // Auto numbers continue after the later of debutAuto - 1 and the last auto number, so
        // numbers below the last auto are never handed out again. For example, debutAuto 50 with
        // dernierAuto 60 starts at 61.
        var dernier = maxOf(debutAuto - 1, t1.dernierAuto)
        for (c in sansOfficiel) {
            if (entrees.size >= ENTREES_MAX) break
            var n = dernier + 1
            while (n <= NUMERO_MAX && pris.contains(n)) n++
            if (n > NUMERO_MAX) break
            pris.add(n)
            entrees.add(Entree(n, c.cle, c.nom, AUTO))
            modifie = true
            dernier = n
        }
        if (!modifie) return t
        return Table.de(entrees, t1.desaffectees, dernier.coerceAtLeast(t1.dernierAuto))
    }

    /** Affecte manuellement le numéro [n] à la chaîne [cle] ; la clé et ses équivalentes sortent des désaffectées. */
    fun affecter(t: Table, cle: String, nom: String, n: Int): Resultat {
        if (n !in 1..NUMERO_MAX || cle.isEmpty()) return Resultat.HorsBornes
        val existante = entreeDeCle(t, cle)
        val occupant = t.duNumero(n)
        // Identity comparison: the chain's own entry, even when found through an equivalent key,
        // may be given its current number again.
        if (occupant != null && occupant !== existante) return Resultat.Occupe(n, occupant)
        if (existante == null && t.entrees.size >= ENTREES_MAX) return Resultat.Plein
        // The same number, the exact key, already manual: the table is returned unchanged.
        if (existante != null && existante.numero == n && existante.cle == cle && existante.origine == MANUEL) {
            return Resultat.Ok(t, n)
        }
        val l = ArrayList<Entree>(t.entrees.size + 1)
        for (e in t.entrees) if (e !== existante) l.add(e)
        l.add(Entree(n, cle, nom, MANUEL))
        val x = t.desaffectees.filter {
            // Equivalent keys, meaning the same base with a compatible prefix, also leave the
            // released list, otherwise estDesaffectee would still report the chain.
            it != cle && !(it.base() == cle.base() && prefixesCompatibles(it.prefixe(), cle.prefixe()))
        }
        return Resultat.Ok(Table.de(l, x, t.dernierAuto), existante?.numero ?: 0)
    }

    /** Retire la chaîne [cle] de la table et la marque désaffectée (avec la clé de l'entrée trouvée). */
    fun desaffecter(t: Table, cle: String): Table {
        val e = entreeDeCle(t, cle)
        val d = ArrayList<String>(t.desaffectees)
        // Both the given key and the matched entry's key are recorded, so either spelling is later
        // seen as released.
        if (!d.contains(cle)) d.add(cle)
        if (e != null && !d.contains(e.cle)) d.add(e.cle)
        val entrees = if (e != null) t.entrees.filter { it !== e } else t.entrees
        return Table.de(entrees, d, t.dernierAuto)
    }

    // === Numérotation auto « sur vrais trous de la suite » ===================

    /** Écart au-delà duquel un numéro occupé n'appartient plus à la suite en cours. */
    const val ECART_ISOLE = 100

    /**
     * Fin de la « suite en cours » : on part de [debutAuto] - 1 et on avance sur
     * les numéros occupés de [t] tant que l'écart avec le précédent reste
     * ≤ [ECART_ISOLE]. Renvoie le dernier numéro de la suite.
     */
    fun finDeSuite(t: Table, debutAuto: Int): Int {
        // Example with debutAuto 1 and numbers [1, 2, 3, 150]: the run goes 0 → 1 → 2 → 3, then
        // 150 - 3 > 100 stops it, giving 3.
        var dernier = maxOf(debutAuto, 1) - 1
        for (n in t.numeros) {
            // Numbers below the start of the run are ignored.
            if (n <= dernier) continue
            if (n - dernier > ECART_ISOLE) break
            dernier = n
        }
        return dernier
    }

    /**
     * Prochain numéro libre : finDeSuite+1 s'il est libre et ≤ 9999, sinon le
     * premier numéro libre à partir de 1 ; 0 si la table est pleine.
     */
    fun prochainLibre(t: Table, debutAuto: Int): Int {
        val d = finDeSuite(t, debutAuto)
        if (d + 1 <= NUMERO_MAX && t.duNumero(d + 1) == null) return d + 1
        // When the run end is followed by a taken number or by 9999, the first hole from 1 is
        // used.
        for (c in 1..NUMERO_MAX) if (t.duNumero(c) == null) return c
        return 0
    }

    /** Numéro « à la suite du dernier » : max(plus grand+1, début). 0 si plein (dernier 9999). */
    fun apresDernier(t: Table, debutAuto: Int): Int {
        // Example: with 9999 as the largest number this gives 10000, hence 0.
        val c = maxOf(t.plusGrandNumero() + 1, maxOf(debutAuto, 1))
        return if (c > NUMERO_MAX || c <= t.plusGrandNumero()) 0 else c
    }

    /** Numéros libres pour le sélecteur : ceux bouchant des trous sous le plus grand occupé, + continuité au-delà (~[max]). */
    fun libres(t: Table, max: Int = 40, suite: Int = 9): List<Int> {
        val out = ArrayList<Int>()
        val top = t.plusGrandNumero()
        var c = 1
        // Holes below the largest number come first and may use up all of max, leaving no room for
        // the numbers beyond it.
        while (c <= top && out.size < max) { if (t.duNumero(c) == null) out.add(c); c++ }
        var next = top + 1
        var k = 0
        while (k < suite && next <= NUMERO_MAX && out.size < max) { out.add(next); next++; k++ }
        return out
    }

    /** Occupés autour de [n] (~[max] au total) — la liste à l'écran reste légère sur une grande table. */
    fun occupesAutour(t: Table, n: Int, max: Int = 60): List<Entree> {
        val l = t.entrees
        if (l.size <= max) return l
        val p = l.indexOfFirst { it.numero >= n }.let { if (it < 0) l.size else it }
        // The window is centred on the first number ≥ n and clamped to the list. With 200 entries
        // and max 60, p = 190 gives 140..199.
        val a = (p - max / 2).coerceIn(0, l.size - max)
        return l.subList(a, a + max)
    }

    /** Entrées dont le numéro est dans [debut, fin], dans l'ordre de la table (triée par numéro). */
    fun occupesEntre(t: Table, debut: Int, fin: Int): List<Entree> =
        t.entrees.filter { it.numero in debut..fin }

    /** Page du sélecteur par centaines : plage [debut, fin] et nombre d'occupés. La première page couvre 1..99. */
    class Page(val debut: Int, val fin: Int, val nombre: Int)

    /** Pages non vides, par centaine croissante. */
    fun pagesCentaines(t: Table): List<Page> {
        val parCentaine = TreeMap<Int, Int>()
        for (e in t.entrees) {
            // 1..99 shares bucket 0 with 100..199 kept apart as bucket 1, so the first page starts
            // at 1, not 0.
            val b = if (e.numero < 100) 0 else e.numero / 100
            parCentaine[b] = (parCentaine[b] ?: 0) + 1
        }
        return parCentaine.map { (b, nombre) ->
            if (b == 0) Page(1, 99, nombre) else Page(b * 100, b * 100 + 99, nombre)
        }
    }

    /**
     * Vrai si au moins un numéro de [numeros] (trié) prolonge les [chiffres] saisis
     * d'un chiffre ou plus, sans dépasser [CHIFFRES_MAX] chiffres.
     */
    fun prefixePossible(numeros: IntArray, chiffres: String): Boolean {
        // Four digits cannot be extended, and a leading 0 starts no number.
        if (chiffres.isEmpty() || chiffres.length >= CHIFFRES_MAX || chiffres[0] == '0') return false
        for (c in chiffres) if (c !in '0'..'9') return false
        val p = chiffres.toInt()
        val manquants = CHIFFRES_MAX - chiffres.length
        var puissance = 1
        // Example for "12": 120..129, then 1200..1299. "12" itself does not count. p * puissance
        // stays ≤ 9990, so there is no overflow.
        for (i in 0 until manquants) {
            puissance *= 10
            val bas = p * puissance
            val pos = numeros.lowerBound(bas)
            if (pos < numeros.size && numeros[pos] <= bas + puissance - 1) return true
        }
        return false
    }

    /** Première position de [arr] avec arr[pos] ≥ [cible] — borne basse binaire (tableau trié). */
    private fun IntArray.lowerBound(cible: Int): Int {
        var lo = 0; var hi = size
        // ushr keeps the midpoint non-negative even if lo + hi overflows.
        while (lo < hi) { val mid = (lo + hi) ushr 1; if (this[mid] < cible) lo = mid + 1 else hi = mid }
        return lo
    }

    // === Persistance — JSON compact v1 ===
    fun ecrire(sections: Map<String, Table>): String {
        val p = LinkedHashMap<String, Any>()
        for ((sr, t) in sections) {
            // A section with nothing to keep is left out. Reading it back simply yields no table
            // for it.
            if (t.vide && t.desaffectees.isEmpty() && t.dernierAuto == 0) continue // section vide — rien à persister
            val s = LinkedHashMap<String, Any>()
            // Row layout is [number, key, name, origin]. Numbers are written as Long, the type
            // lire casts them back to.
            s["n"] = t.entrees.map { listOf<Any>(it.numero.toLong(), it.cle, it.nom, it.origine.toString()) }
            s["x"] = t.desaffectees
            s["h"] = t.dernierAuto.toLong()
            p[sr] = s
        }
        return JsonLite.ecrire(linkedMapOf<String, Any>("v" to 1L, "p" to p))
    }

    /** true si le texte n'est pas vide mais n'est pas un objet JSON de version 1 avec une map "p". */
    fun illisible(json: String?): Boolean {
        if (json.isNullOrBlank()) return false
        val o = try { JsonLite.objet(json) } catch (e: Exception) { null }
        if (o == null) return true
        // Any other version reads as an empty map, and illisible reports it.
        if ((o["v"] as? Long) != 1L) return true
        if (o["p"] !is Map<*, *>) return true
        return false
    }

    fun lire(json: String?): Map<String, Table> {
        if (json.isNullOrBlank()) return emptyMap()
        val o = (try { JsonLite.objet(json) } catch (e: Exception) { null }) ?: return emptyMap()
        if ((o["v"] as? Long) != 1L) return emptyMap()
        val p = o["p"] as? Map<*, *> ?: return emptyMap()
        val m = LinkedHashMap<String, Table>()
        for ((k, v) in p) {
            val sr = k as String
            try {
                val s = v as? Map<*, *> ?: continue
                val n = (s["n"] as? List<*>)?.mapNotNull { row ->
                    val r = row as? List<*> ?: return@mapNotNull null
                    Entree((r.getOrNull(0) as? Long)?.toInt() ?: return@mapNotNull null,
                        r.getOrNull(1) as? String ?: return@mapNotNull null,
                        r.getOrNull(2) as? String ?: (r.getOrNull(1) as? String ?: ""),
                        ((r.getOrNull(3) as? String)?.firstOrNull()).let { c -> if (c != null && (c == 'O' || c == 'A' || c == 'M')) c else 'M' })
                } ?: emptyList()
                val x = (s["x"] as? List<*>)?.filterIsInstance<String>() ?: emptyList()
                // Out-of-range counters are clamped to 0..9999. Out-of-range numbers and empty
                // keys are dropped later by Table.de.
                val h = ((s["h"] as? Long) ?: 0L).coerceIn(0L, NUMERO_MAX.toLong()).toInt()
                m[sr] = Table.de(n, x, h)
            } catch (e: Exception) { /* section corrompue — ignorée, les autres sont lues */ }
        }
        return m
    }

}
