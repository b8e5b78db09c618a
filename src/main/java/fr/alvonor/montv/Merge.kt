package fr.alvonor.montv

import java.util.TreeMap

/**
 * Fusion CRDT déterministe de l'[EtatSync] Montv.
 *
 * * **LWW-Map** par entrée : horodatage logique `t` ; gagnant = plus grand `t` ; égalité ⇒ plus grand
 *   texte JSON (ordre total).
 * * **scalaires** : max.
 */
object Merge {

    /**
     * One day in milliseconds (86 400 000). Any clock above `maintenant` plus this margin counts
     * as future, so moderate clock skew between devices is tolerated.
     */
    private const val JOUR_MS: Long = 24L * 3600 * 1000

    /**
     * Remplace tout `t` futur (> `maintenant + 1 j`) par le plus haut `t` non futur de l'état.
     * Rend l'état tel quel s'il ne porte aucun `t` futur.
     */
    fun demoter(e: EtatSync, maintenant: Long): EtatSync {
        val limite = maintenant + JOUR_MS
        var refMax = 0L
        var futur = false
        // Future values never raise `refMax`. If every clock is future, `refMax` stays 0 and every
        // demoted entry clock drops to 0.
        fun voir(t: Long) { if (t > limite) futur = true else if (t > refMax) refMax = t }
        // The global clock and the next-contact fields also feed `refMax`, so a demoted entry can
        // take the value of one of them.
        voir(e.t); e.code?.let { voir(it.t) }; voir(e.pcc); voir(e.pcg); voir(e.pcp)
        e.avis.values.forEach { voir(it.t) }
        e.fav.values.forEach { voir(it.t) }
        e.hist.values.forEach { voir(it.ts); voir(it.retire) }
        e.unseen.values.forEach { voir(it) }
        e.vu.values.forEach { voir(it) }
        e.masque.values.forEach { voir(it) }
        e.decl.values.forEach { voir(it.t) }
        e.lc.values.forEach { voir(it.t) }
        // Returning the same instance lets an untouched state pass through with no copy at all.
        if (!futur) return e // aucun futur : éviter tout travail
        return e.copy(
            t = demoterC(limite, refMax, e.t),
            avis = corriger(e.avis) { it.copy(t = demoterC(limite, refMax, it.t)) },
            fav = corriger(e.fav) { it.copy(t = demoterC(limite, refMax, it.t)) },
            hist = corriger(e.hist) { h -> h.copy(ts = demoterC(limite, refMax, h.ts), retire = demoterC(limite, refMax, h.retire)) },
            unseen = corriger(e.unseen) { demoterC(limite, refMax, it) },
            vu = corriger(e.vu) { demoterC(limite, refMax, it) },
            masque = corriger(e.masque) { demoterC(limite, refMax, it) },
            decl = corriger(e.decl) { it.copy(t = demoterC(limite, refMax, it.t)) },
            lc = corriger(e.lc) { it.copy(t = demoterC(limite, refMax, it.t)) },
            code = e.code?.let { if (it.t > limite) it.copy(t = refMax) else it },
            pcc = demoterCm(limite, refMax, e.pcc),
            pcg = demoterCm(limite, refMax, e.pcg),
            pcp = demoterCm(limite, refMax, e.pcp),
        )
    }

    /** Horloge d'un champ de prochain contact : si elle dépasse la borne, remplacée par le plus haut `t`
     *  non futur, au moins 1 (> 0 = posée). */
    private fun demoterCm(limite: Long, refMax: Long, t: Long): Long =
        if (t > limite) maxOf(refMax, 1L) else t

    /** Horloge d'une entrée : si elle dépasse la borne, remplacée par le plus haut `t` non futur. */
    internal fun demoterC(limite: Long, refMax: Long, t: Long): Long =
        if (t > limite) refMax else t

    /** Borne chaque horloge entre 0 et « maintenant + 1 j », puis remonte l'horloge globale au plus
     *  haut `t` des entrées. */
    fun normaliser(e: EtatSync, maintenant: Long): EtatSync {
        // Example: with `maintenant` = 1 000, the bound is 86 401 000. A clock of -5 becomes 0,
        // and a clock of 9·10^13 becomes 86 401 000.
        val l = maintenant + JOUR_MS
        val avis = corriger(e.avis) { it.copy(t = normaliserC(l, it.t)) }
        val fav = corriger(e.fav) { it.copy(t = normaliserC(l, it.t)) }
        val hist = corriger(e.hist) { h -> h.copy(ts = normaliserC(l, h.ts), retire = normaliserC(l, h.retire)) }
        val unseen = corriger(e.unseen) { normaliserC(l, it) }
        val vu = corriger(e.vu) { normaliserC(l, it) }
        val masque = corriger(e.masque) { normaliserC(l, it) }
        val decl = corriger(e.decl) { it.copy(t = normaliserC(l, it.t)) }
        val lc = corriger(e.lc) { it.copy(t = normaliserC(l, it.t)) }
        // `code` is copied only when clamping changes its clock, so an in-range `code` keeps its
        // instance.
        val code = e.code?.let { if (normaliserC(l, it.t) != it.t) it.copy(t = normaliserC(l, it.t)) else it }
        val s = e.copy(avis = avis, fav = fav, hist = hist, unseen = unseen, vu = vu, masque = masque,
            decl = decl, lc = lc, code = code,
            pcc = normaliserC(l, e.pcc), pcg = normaliserC(l, e.pcg), pcp = normaliserC(l, e.pcp))
        // Le remontage ne s'applique qu'à l'horloge globale, jamais aux champs de prochain contact.
        val tFinal = maxOf(normaliserC(l, e.t), s.tMaxEntrees())
        return s.copy(t = tFinal)
    }

    /** Borne une horloge entre 0 et [limite]. */
    internal fun normaliserC(limite: Long, t: Long): Long = clamp(t, limite)

    internal fun clamp(x: Long, limite: Long): Long =
        if (x < 0L) 0L else if (x > limite) limite else x

    /** Plus grand de deux `Long`. */
    internal fun maxLong(x: Long, y: Long): Long = if (x > y) x else y

    /** Applique [f] à chaque entrée ; rend la map d'origine si aucune valeur n'a changé. */
    private fun <V> corriger(m: Map<String, V>, f: (V) -> V): Map<String, V> {
        // Change is detected by identity, not equality. A new but equal value returned by `f`
        // counts as a change and forces the copy, whose contents are still equal.
        var inchange = true
        // The capacity of twice the size avoids rehashing while the copy is filled.
        val out = HashMap<String, V>(m.size * 2)
        for ((k, v) in m) {
            val nv = f(v)
            if (nv !== v) inchange = false
            out[k] = nv
        }
        return if (inchange) m else out
    }

    // ---- utilitaires génériques ----

    /** Fusion de deux maps sur l'union des clés, conflits résolus par [choisir]. Rend l'autre côté tel
     *  quel quand l'un est vide ; sinon copie la plus grande et y pousse la plus petite. */
    private fun <V> fusionMap(a: Map<String, V>, b: Map<String, V>, choisir: (V, V) -> V): Map<String, V> {
        // An empty side returns the other map itself, not a copy, so the result can share an input
        // map.
        if (b.isEmpty()) return a
        if (a.isEmpty()) return b
        // Base = la plus grande map (copie minimale), on y pousse l'autre.
        val base = if (a.size >= b.size) a else b
        // `choisir` always gets the base's value first, and the base is chosen by size. Its result
        // must not depend on argument order, or the merge would depend on which map is larger.
        val autre = if (a.size >= b.size) b else a
        val r = HashMap<String, V>(base)
        for ((k, v) in autre) {
            val cur = r[k]
            // A key present on only one side is taken as is, without calling `choisir`.
            r[k] = if (cur == null) v else choisir(cur, v)
        }
        return r
    }

    /** Sérialisation JSON d'une charge, pour départager deux entrées de même horloge. */
    private fun texte(m: Map<String, JV>): String = JsonMini.ecrire(JObj(m))
    private fun fusionExtra(a: Map<String, JV>, b: Map<String, JV>): Map<String, JV> = fusionMap(a, b, MergeFusionExtraLarger)

    // ---------------------------------------------------------------------------------------
    //  Primitives LWW.
    // ---------------------------------------------------------------------------------------

    /** LWW générique : plus grand horodatage logique ; à égalité, plus grand texte (ordre total). */
    internal fun <R> lww(x: R, y: R, t: (R) -> Long, txt: (R) -> String): R {
        // The clock decides first. Example: t = 7 beats t = 5 whatever the payload.
        val c = t(x).compareTo(t(y))
        if (c != 0) return if (c > 0) x else y
        // On equal clocks, the lexicographically greater JSON text wins. With identical text, `x`
        // is returned.
        return if (txt(x) >= txt(y)) x else y
    }

    /** Fusion LWW d'un AvisSync, sur l'horodatage logique `t` puis la sérialisation de la charge. */
    fun joindreAvis(x: AvisSync, y: AvisSync): AvisSync = lww(x, y, MergeJoindreAvisKey, MergeJoindreAvisJson)
    fun joindreFav(x: FavSync, y: FavSync): FavSync = lww(x, y, MergeJoindreFav1, MergeJoindreFav2)
    /** Hist n'est pas un LWW pur : `retire` est fusionné par max. */
    fun joindreHist(x: HistSync, y: HistSync): HistSync =
        lww(x, y, MergeJoindreHistBase1, MergeJoindreHistBase2).copy(retire = maxOf(x.retire, y.retire))

    // ---------------------------------------------------------------------------------------
    //  Fusion de deux états.
    // ---------------------------------------------------------------------------------------

    /** Fusion CRDT de deux [EtatSync], sans normalisation. */
    fun joindre(a: EtatSync, b: EtatSync): EtatSync {
        // `dev` and `profil` keep the lexicographically smaller string, so the result does not
        // depend on argument order.
        return EtatSync(
            v = maxOf(a.v, b.v),
            dev = if (a.dev <= b.dev) a.dev else b.dev,
            profil = if (a.profil <= b.profil) a.profil else b.profil,
            t = maxOf(a.t, b.t),
            // listes : on garde le côté qui contient l'autre, sinon l'union.
            listes = if (a.listes.containsAll(b.listes)) a.listes else if (b.listes.containsAll(a.listes)) b.listes else a.listes + b.listes,
            avis = fusionMap(a.avis, b.avis, ::joindreAvis),
            fav = fusionMap(a.fav, b.fav, ::joindreFav),
            hist = fusionMap(a.hist, b.hist, ::joindreHist),
            seen = if (a.seen.containsAll(b.seen)) a.seen else if (b.seen.containsAll(a.seen)) b.seen else a.seen + b.seen,
            unseen = fusionMap(a.unseen, b.unseen, ::maxLong),
            vu = fusionMap(a.vu, b.vu, ::maxLong),
            ytOuvert = a.ytOuvert + b.ytOuvert,
            ytRejete = a.ytRejete + b.ytRejete,
            ytChaines = fusionMap(a.ytChaines, b.ytChaines, ::maxLong),
            ytExtra = fusionExtra(a.ytExtra, b.ytExtra),
            chUse = fusionMap(a.chUse, b.chUse, ::maxLong),
            decl = fusionMap(a.decl, b.decl) { x, y -> lww(x, y, MergeJoindreDeclKey, MergeJoindreDeclJson) },
            lc = fusionMap(a.lc, b.lc) { x, y -> lww(x, y, MergeJoindreLcKey, MergeJoindreLcJson) },
            masque = fusionMap(a.masque, b.masque, ::maxLong),
            extra = fusionExtra(a.extra, b.extra),
            code = CodeProfil.joindre(a.code, b.code),
            // Max pour tous les prochains contacts.
            pcc = maxOf(a.pcc, b.pcc),
            pcg = maxOf(a.pcg, b.pcg),
            pcp = maxOf(a.pcp, b.pcp),
        )
    }

    /** Normalise les deux états puis les fusionne par [joindre]. */
    fun fusionner(a: EtatSync, b: EtatSync, maintenant: Long): EtatSync =
        joindre(normaliser(a, maintenant), normaliser(b, maintenant))

    // ---------------------------------------------------------------------------------------
    //  Plafonds de charge (évinction déterministe).
    // ---------------------------------------------------------------------------------------

    // Critères de plafonnement par famille : protection et horloge de chaque entrée.
    private val plafAvisProtege: (AvisSync) -> Boolean = { it.v != 0 }
    private val plafAvisT: (AvisSync) -> Long = { it.t }
    private val plafFavProtege: (FavSync) -> Boolean = { it.on }
    private val plafFavT: (FavSync) -> Long = { it.t }
    private val plafHistProtege: (HistSync) -> Boolean = { it.retire > 0 }
    private val plafHistT: (HistSync) -> Long = { it.ts }
    private val plafUnseenProtege: (Long) -> Boolean = { it > 0 }
    private val plafUnseenT: (Long) -> Long = { it }
    private val plafVuProtege: (Long) -> Boolean = { it > 0 }
    private val plafVuT: (Long) -> Long = { it }
    private val plafChainesProtege: (Long) -> Boolean = { it > 0 }
    private val plafChainesT: (Long) -> Long = { it }
    private val plafChUseProtege: (Long) -> Boolean = { it > 0 }
    private val plafChUseT: (Long) -> Long = { it }
    private val plafDeclProtege: (DeclSync) -> Boolean = { it.t > 0 }
    private val plafDeclT: (DeclSync) -> Long = { it.t }
    private val plafLcProtege: (LcSync) -> Boolean = { it.v.isNotEmpty() }
    private val plafLcT: (LcSync) -> Long = { it.t }
    private val plafMasqueProtege: (Long) -> Boolean = { it > 0 }
    private val plafMasqueT: (Long) -> Long = { it }
    /**
     * The `false` key sorts first, so elements starting with "la" are evicted first, then the rest
     * in string order.
     */
    private val plafEnsTri1: (String) -> Boolean = { !it.startsWith("la") }
    private val plafEnsTri2: (String) -> String = { it }

    /** Plafonne une map : on évince d'abord les entrées non protégées, puis les plus vieilles (t croissant),
     *  puis par clé, et on note leurs clés dans ev sous [famille]. */
    private fun <V> plafMap(m: Map<String, V>, max: Int, famille: String, ev: Evinces, protege: (V) -> Boolean, t: (V) -> Long): Map<String, V> {
        // A negative cap is treated as 0, which evicts every entry.
        val limite = max.coerceAtLeast(0)
        if (m.size <= limite) return m
        // Unprotected entries (`false`) sort first, then older clocks, then keys. Example: cap 2
        // with a(protected, t=5), b(unprotected, t=9), c(unprotected, t=1) evicts only c.
        val tri = compareBy<Map.Entry<String, V>>({ protege(it.value) }, { t(it.value) }, { it.key })
        val aEvincer = m.entries
            .sortedWith(tri)
            .subList(0, m.size - limite)
        ev.ajouter(famille, aEvincer.map { it.key })
        // Eviction works on a copy; the input map is never modified.
        val out = HashMap(m)
        aEvincer.forEach { out.remove(it.key) }
        return out
    }

    /** Ensemble borné : on évince les premiers éléments dans l'ordre de tri (déterministe). */
    private fun plafEns(s: Set<String>, max: Int, famille: String, ev: Evinces): Set<String> {
        val limite = max.coerceAtLeast(0)
        if (s.size <= limite) return s
        val aEvincer = s.sortedWith(compareBy(plafEnsTri1, plafEnsTri2)).subList(0, s.size - limite)
        ev.ajouter(famille, aEvincer)
        return s - aEvincer.toSet()
    }

    /**
     * `ytOuvert` and `ytRejete` are each capped at `p.yt` on their own. `ytChaines` evictions are
     * logged under "chaines".
     */
    private fun plafonner(e: EtatSync, p: PlafondsSync, ev: Evinces): EtatSync = e.copy(
        avis = plafMap(e.avis, p.avis, "avis", ev, plafAvisProtege, plafAvisT),
        fav = plafMap(e.fav, p.fav, "fav", ev, plafFavProtege, plafFavT),
        hist = plafMap(e.hist, p.hist, "hist", ev, plafHistProtege, plafHistT),
        seen = plafEns(e.seen, p.seen, "seen", ev),
        unseen = plafMap(e.unseen, p.unseen, "unseen", ev, plafUnseenProtege, plafUnseenT),
        vu = plafMap(e.vu, p.vu, "vu", ev, plafVuProtege, plafVuT),
        ytOuvert = plafEns(e.ytOuvert, p.yt, "ytOuvert", ev),
        ytRejete = plafEns(e.ytRejete, p.yt, "ytRejete", ev),
        ytChaines = plafMap(e.ytChaines, p.chaines, "chaines", ev, plafChainesProtege, plafChainesT),
        chUse = plafMap(e.chUse, p.chUse, "chUse", ev, plafChUseProtege, plafChUseT),
        decl = plafMap(e.decl, p.decl, "decl", ev, plafDeclProtege, plafDeclT),
        lc = plafMap(e.lc, p.lc, "lc", ev, plafLcProtege, plafLcT),
        masque = plafMap(e.masque, p.masque, "masque", ev, plafMasqueProtege, plafMasqueT),
    )

    // ---------------------------------------------------------------------------------------
    //  Avis perdus.
    // ---------------------------------------------------------------------------------------

    /** Les avis perdus de l'appareil [dev] que le local porte encore exactement (même valeur et même
     *  horodatage logique). */
    fun perdusLocaux(perdus: List<AvisPerdu>, local: EtatSync, dev: String): List<AvisPerdu> =
        perdus.filter { p ->
            p.d == dev && local.avis[p.cle]?.let { a -> a.v == p.v && a.t == p.t } == true
        }

    /** Pour chaque avis en conflit (≥ 2 appareils avec des valeurs différentes non absentes) : fusion LWW
     *  (le gagnant) ; tout appareil dont la valeur ≠ gagnant est un avis perdu. Borné à [max] plus récents. */
    private fun calculerPerdus(tous: List<EtatSync>, max: Int): List<AvisPerdu> {
        // Values are grouped per key across all sources, one element per source that holds the
        // key.
        val cles = HashMap<String, ArrayList<AvisSync>>()
        for (e in tous) {
            for ((k, a) in e.avis) {
                cles.getOrPut(k) { ArrayList(2) }.add(a)
            }
        }
        // The set drops identical losses reported by several sources.
        val out = LinkedHashSet<AvisPerdu>()
        for ((cle, avis) in cles) {
            // A key held by a single source cannot be in conflict.
            if (avis.size < 2) continue
            val gagnant = avis.reduce { x, y -> joindreAvis(x, y) }
            // When the winner is a deletion (v = 0), nothing is reported as lost.
            if (gagnant.v == 0) continue
            for (a in avis) {
                // Deletions and values equal to the winner's are not losses.
                if (a.v != 0 && a.v != gagnant.v) {
                    out.add(AvisPerdu(cle, a.v, a.t, a.d, gagnant.v, gagnant.t))
                }
            }
        }
        // `take` throws on a negative count, so `plafonds.perdus` must be ≥ 0. Newest conflicts
        // come first, by the later of the two clocks.
        return out
            .sortedWith(compareByDescending<AvisPerdu> { maxOf(it.t, it.gagnantT) }.thenBy { it.cle }.thenBy { it.d }.thenBy { it.v })
            .take(max)
    }

    // ---------------------------------------------------------------------------------------
    //  merge : sources → un seul EtatSync.
    // ---------------------------------------------------------------------------------------

    /**
     * Fusionne l'état local et les états distants du même profil en un seul [EtatSync], puis applique
     * les [plafonds]. Les états d'un autre profil sont ignorés et comptés ; chaque entrée est démotée
     * puis normalisée avant la fusion.
     */
    fun merge(
        local: EtatSync,
        distants: List<EtatSync>,
        maintenant: Long,
        plafonds: PlafondsSync = PlafondsSync(),
        journal: SyncJournal? = null,
    ): ResultatMerge {
        // On ne retient que les sources du même profil.
        val memesProfilSrc = distants.filter { it.profil == local.profil }
        // Nombre de sources d'un autre profil, ignorées.
        val autresProfils = distants.size - memesProfilSrc.size
        // The count is still returned when no journal is given.
        if (autresProfils > 0) journal?.code("sync-profil-etranger")

        // Chaque entrée (locale puis distantes) est démotée puis normalisée avant fusion.
        val normaliseEntrees: List<EtatSync> = (listOf(local) + memesProfilSrc).map { normaliser(demoter(it, maintenant), maintenant) }

        // Une entrée d'un schéma supérieur à 1 est signalée.
        val schemaSuperieur = normaliseEntrees.any { it.v > 1 }
        if (schemaSuperieur) journal?.code("sync-schema-superieur")

        // Fusion de gauche à droite ; la liste contient toujours le local.
        var fusionne = normaliseEntrees[0]
        // A left fold. `normaliseEntrees[0]` always exists because the local state is always
        // first.
        for (i in 1 until normaliseEntrees.size) fusionne = joindre(fusionne, normaliseEntrees[i])

        // v, dev et profil sont ceux du local (v = 1).
        fusionne = fusionne.copy(v = 1, dev = local.dev, profil = local.profil)

        val ev = Evinces()
        // Caps apply to the merged union, not to each source, so eviction is decided once on the
        // final state.
        val plafonne = plafonner(fusionne, plafonds, ev)
        // Avis perdus, sur toutes les entrées normalisées.
        val perdus = calculerPerdus(normaliseEntrees, plafonds.perdus)

        // Vrai si l'état fusionné diffère du local, horloge globale mise à part.
        val differeDuLocal = plafonne.copy(t = local.t) != local

        // Évinces triés de façon déterministe.
        val evictionTriee: Map<String, List<String>> = ev.m.mapValues { it.value.sorted() }
        return ResultatMerge(plafonne, schemaSuperieur, autresProfils, perdus, evictionTriee, differeDuLocal)
    }

    /**
     * Retire des avis, favoris, historiques et masques les entrées dont le lid n'est pas dans
     * [lidsConnus] ; rend l'état filtré et le nombre d'entrées retirées.
     */
    fun pourApplication(e: EtatSync, lidsConnus: Set<String>): Pair<EtatSync, Int> {
        var ignorees = 0
        fun <V> filtre(m: Map<String, V>): Map<String, V> {
            // `!= false` keeps keys with no extractable lid; only keys whose lid is absent from
            // `lidsConnus` are removed.
            val gardees = m.filterKeys { k -> CleSync.lidDe(k)?.let(lidsConnus::contains) != false }
            ignorees += m.size - gardees.size
            return gardees
        }
        return e.copy(avis = filtre(e.avis), fav = filtre(e.fav), hist = filtre(e.hist), masque = filtre(e.masque)) to ignorees
    }

    /** Avis non nuls les plus récents (au plus [max]) à appliquer, clés des avis effacés (v = 0) et clés
     *  des avis différés au-delà de [max]. */
    fun avisAppliquables(e: EtatSync, max: Int = PlafondsSync().avisLocal): AvisAppliquables {
        // Deletions are left out of the ranking, so they are never deferred and never count
        // against `max`.
        val classes = e.avis.entries
            .filter { (_, a) -> a.v != 0 }
            .sortedWith(compareByDescending<Map.Entry<String, AvisSync>> { it.value.t }.thenBy { it.key })
        // A negative `max` means 0: every non-zero review is deferred.
        val bornes = max.coerceAtLeast(0)
        return AvisAppliquables(
            poser = classes.take(bornes).associate { it.toPair() },
            retirer = e.avis.filterValues { it.v == 0 }.keys.toSet(),
            plafonnes = classes.drop(bornes).map { it.key }.toSet(),
        )
    }


    /** Collecteur des clés évincées, par famille. */
    private class Evinces {
        val m = TreeMap<String, ArrayList<String>>()
        /**
         * An empty list creates no family entry, so a family only appears in the eviction map if
         * something was evicted.
         */
        fun ajouter(famille: String, cles: List<String>) { if (cles.isNotEmpty()) m.getOrPut(famille) { ArrayList() }.addAll(cles) }
    }
}
