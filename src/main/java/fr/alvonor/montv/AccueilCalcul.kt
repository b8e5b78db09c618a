package fr.alvonor.montv

import java.text.Normalizer
import java.util.PriorityQueue

/** Calcul pur (sans Android) de l'accueil : normalisation des titres, regroupement
 * des versions d'une même fiche, sélection des meilleures et des plus récentes. */
object AccueilCalcul {

    /** Expressions utilisées par [norm] (chemin non-ASCII, et [..]/{..} dans tous les cas). */
    private val tagRe = Rx("""\b(4k|uhd|hdr10|hdr|fhd|hd|sd|multi|vff|vfq|vfi|vf|vostfr|vost|vo|truefrench|french|1080p|720p|2160p|x264|x265|hevc|h264|bluray|webrip|web|dvdrip|remux)\b""")
    private val accentRe = Rx("\\p{Mn}+")
    private val bracketRe = Rx("""\[[^\]]*\]|\{[^\}]*\}""")
    private val punctRe = Rx("[^a-z0-9()]+")

    val spaces = Rx("""\s+""")
    val yearRe = Rx("""\((?:19|20)\d{2}\)""")

    /** Vrai si aucun caractère n'est hors ASCII. */
    private fun ascii(s: String): Boolean { for (c in s) { if (c.code > 127) return false }; return true }

    private val TAGS = arrayOf("4k", "uhd", "hdr10", "hdr", "fhd", "hd", "sd", "multi", "vff", "vfq", "vfi", "vf", "vostfr", "vost", "vo", "truefrench", "french", "1080p", "720p", "2160p", "x264", "x265", "hevc", "h264", "bluray", "webrip", "web", "dvdrip", "remux")
    private fun Char.mot() = this in 'a'..'z' || this in '0'..'9' || this == '_' || this in 'A'..'Z'

    /** Vrai si s[a, b) est exactement l'un des [TAGS]. */
    private fun estTag(s: String, a: Int, b: Int) = TAGS.any { it.length == b - a && s.regionMatches(a, it, 0, b - a) }

    /** Supprime les mots-tags techniques (`vf`, `1080p`, …) — équivalent de `\b(…)\b`. */
    private fun sansTags(s: String): String {
        var sb: StringBuilder? = null; var last = 0; var i = 0; val n = s.length
        while (i < n) {
            if (!s[i].mot()) { i++; continue }
            val b = i; while (i < n && s[i].mot()) i++
            if (estTag(s, b, i)) {
                // The builder is created only on the first tag. Without tags, s is returned as is.
                val k = sb ?: StringBuilder(n).also { sb = it }
                k.append(s, last, b).append(' '); last = i
            }
        }
        return sb?.append(s, last, n)?.toString() ?: s
    }

    /** Ne garde que [a-z0-9()] : chaque suite d'autres caractères devient un seul espace,
     * sans espace en tête ni en fin. */
    private fun ponctuation(s: String): String {
        val r = CharArray(s.length); var o = 0; var gap = false
        for (c in s) {
            // A leading gap is dropped by the o > 0 check, and a trailing gap is never written.
            if (c in 'a'..'z' || c in '0'..'9' || c == '(' || c == ')') { if (gap && o > 0) r[o++] = ' '; r[o++] = c; gap = false } else gap = true
        }
        return String(r, 0, o)
    }

    fun norm(t: String): String {
        val s = t.lowercase()
        // NFD splits accents into combining marks, which are then removed: "é" becomes "e".
        val s1 = if (ascii(s)) s else accentRe.replace(Normalizer.normalize(s, Normalizer.Form.NFD), "")
        // retire [..] et {..} seulement s'il y en a
        val s2 = if ('[' in s1 || '{' in s1) bracketRe.replace(s1, " ") else s1
        // The ASCII branch reproduces the regex branch by hand. sansTags replaces each tag with a
        // space and ponctuation collapses the gaps. Example: "Le Film (2019) [VF] 1080p" gives "le
        // film (2019)". Apostrophes are dropped before punctuation, so "l'amour" becomes "lamour"
        // rather than "l amour".
        return if (!ascii(s2)) punctRe.replace(tagRe.replace(s2, " ").replace("'", "").replace("’", ""), " ").trim()
        else ponctuation(sansTags(s2).replace("'", ""))
    }

    /** Première « (19xx) » ou « (20xx) » de s, ou null. */
    fun annee(s: String): String? {
        if (!ascii(s)) return yearRe.findValue(s)
        var from = 0
        while (true) {
            val i = s.indexOf('(', from)
            // Any later '(' is even closer to the end, so there is nothing left to match.
            if (i < 0 || i + 5 >= s.length) return null
            val a = s[i + 1]; val b = s[i + 2]
            if (((a == '1' && b == '9') || (a == '2' && b == '0')) && s[i+3] in '0'..'9' && s[i+4] in '0'..'9' && s[i+5] == ')')
                return s.substring(i, i + 6)
            from = i + 1
        }
    }

    /** Retire les « (année) » d'une clé et réduit chaque suite de blancs à un espace,
     * sans blanc en tête ni en fin. */
    private fun baseSansAnnee(k: String): String {
        val r = CharArray(k.length); var o = 0; var gap = false; var i = 0; val n = k.length
        while (i < n) {
            if (k[i] == '(' && i + 5 < n && ((k[i+1] == '1' && k[i+2] == '9') || (k[i+1] == '2' && k[i+2] == '0')) && k[i+3] in '0'..'9' && k[i+4] in '0'..'9' && k[i+5] == ')') { i += 6; gap = true; continue }
            val c = k[i]
            // These six characters are exactly Java's \s. The result therefore matches
            // normNoYear's regex form applied to an already normalised key.
            if (c != ' ' && c != '\t' && c != '\n' && c != '\u000B' && c != '\u000C' && c != '\r') { if (gap && o > 0) r[o++] = ' '; r[o++] = c; gap = false } else { gap = true }
            i++
        }
        return String(r, 0, o)
    }

    /** [norm] sans les « (année) ». */
    fun normNoYear(t: String): String = spaces.replace(yearRe.replace(norm(t), " "), " ").trim()

    private fun premier(v: Any): Item = if (v is Item) v else (v as ArrayList<Item>)[0]

    // Ajoute v (Item ou ArrayList<Item>) au groupe de clé k.
    private fun ajouter(m: LinkedHashMap<String, Any>, k: String, v: Any) {
        val e = m[k]
        when {
            e == null -> m[k] = v
            // Turns a single Item into a list the first time a second one arrives.
            e is Item -> { val a = ArrayList<Item>(4); a.add(e); if (v is Item) a.add(v) else a.addAll(v as ArrayList<Item>); m[k] = a }
            else -> { val a = e as ArrayList<Item>; if (v is Item) a.add(v) else a.addAll(v as ArrayList<Item>) }
        }
    }

    /** Fusionne les fiches de même clé (norm) en groupes d'alternatives. Le représentant
     * gardé est l'alternative de meilleur [niveau], puis de meilleure note. */
    fun grouper(list: List<Item>, niveau: ((Item) -> Int)?): List<Item> {
        // Étape 1 : groupe par titre normalisé ; live et apps restent seuls.
        val dd = LinkedHashMap<String, Any>(hn(list.size))
        for (it in list) {
            // norm never keeps '#', so these keys cannot collide with title keys. dd.size grows on
            // every insert, which keeps each key unique.
            if (it.kind == Kind.LIVE || it.kind == Kind.APP) dd["#${dd.size}"] = it
            else {
                val k = norm(it.title); val e = dd[k]
                when {
                    e == null -> dd[k] = it
                    e is Item -> { val a = ArrayList<Item>(4); a.add(e); a.add(it); dd[k] = a }
                    else -> (e as ArrayList<Item>).add(it)
                }
            }
        }
        // Étape 2 : rassemble les entrées dont les clés ne diffèrent que par l'année.
        val dd1 = LinkedHashMap<String, Any>(hn(dd.size))
        for (e0 in dd.entries) {
            val base = if (e0.key.startsWith("#") || e0.key.indexOf('(') < 0) e0.key else baseSansAnnee(e0.key)
            when (val e = dd1[base]) {
                null -> dd1[base] = e0
                is ArrayList<*> -> @Suppress("UNCHECKED_CAST") (e as ArrayList<Any>).add(e0)
                else -> { val a = ArrayList<Any>(2); a.add(e); a.add(e0); dd1[base] = a }
            }
        }
        // Étape 3 : une seule année (ou aucune) ⇒ un seul groupe ; plusieurs années ⇒ un
        // groupe par année, les entrées sans année rejoignant la plus grosse.
        val dd2 = LinkedHashMap<String, Any>(hn(dd1.size))
        for ((base, v) in dd1) {
            if (v !is ArrayList<*>) {
                @Suppress("UNCHECKED_CAST") val e1 = v as Map.Entry<String, Any>
                // The "g:" prefix contains ':', which norm removes, so these keys cannot collide
                // with the raw year keys used in the multi-year branch.
                dd2["g:${base}"] = e1.value
                continue
            }
            @Suppress("UNCHECKED_CAST") val es = v as ArrayList<Map.Entry<String, Any>>
            val yrs = ArrayList<String>(); for (e in es) annee(e.key)?.let { yrs.add(it) }
            if (yrs.distinct().size > 1) {
                // On a size tie the first entry wins. Entries without a year join this entry's
                // key.
                var plus = es[0]; var n = taille(plus.value)
                for (p in es) { val c = taille(p.value); if (c > n) { n = c; plus = p } }
                for (e in es) {
                    val an = annee(e.key)
                    val k2 = if (an == null) plus.key else e.key
                    val ev = e.value
                    val lst = dd2.getOrPut(k2) { ArrayList<Item>() } as ArrayList<Item>
                    if (ev is Item) lst.add(ev) else lst.addAll(ev as ArrayList<Item>)
                }
                continue
            }
            val lst = ArrayList<Item>()
            for (e in es) { val ev = e.value; if (ev is Item) lst.add(ev) else lst.addAll(ev as ArrayList<Item>) }
            dd2["g:${base}"] = lst
        }
        // Étape 4 : fusionne les groupes de même affiche (longue) et de même année.
        val dd3 = LinkedHashMap<String, Any>(hn(dd2.size))
        val parAffiche = HashMap<String, Cible>(hn(dd2.size))
        for ((k, v) in dd2) {
            // The year comes from the first item's title, falling back to the key.
            var k2 = k; val it0 = premier(v); val anneeGroupe = annee(it0.title) ?: annee(k)
            val p = it0.poster
            // Short posters are never used for merging.
            if (!p.isNullOrEmpty() && p.length > 30) {
                // Cible is a chain of the distinct years seen for one poster. A group merges into
                // the first group with the same poster and the same year, and a null year only
                // matches a null year.
                var en = parAffiche[p]; while (en != null && en.annee != anneeGroupe) en = en.suite
                if (en != null) k2 = en.cle else parAffiche[p] = Cible(anneeGroupe, k, parAffiche[p])
            }
            ajouter(dd3, k2, v)
        }
        // Valeur résultat : Item (groupe 1×) | ArrayList<Item> (multi-alt → meilleure qualité).
        val out = ArrayList<Item>(dd3.size)
        for (v in dd3.values) {
            if (v is Item) { out.add(v); continue }
            val l = v as ArrayList<Item>
            if (l.size == 1) { out.add(l[0]); continue }
            // Without niveau every level is 1, so only rating orders the items. sortedWith is
            // stable, so full ties keep list order.
            val ni = IntArray(l.size) { niveau?.invoke(l[it]) ?: 1 }
            val idx = (0 until l.size).sortedWith { a, b ->
                if (ni[a] != ni[b]) ni[b].compareTo(ni[a]) else l[b].rating.compareTo(l[a].rating)
            }
            val alts = idx.mapTo(ArrayList(idx.size)) { l[it] }
            // The representative is a copy whose alts includes itself at index 0.
            out.add(alts[0].copy(alts = alts))
        }
        return out
    }

    private fun taille(v: Any): Int = if (v is Item) 1 else (v as ArrayList<*>).size

    /** Index des représentants multi-versions : id de chaque alternative → son représentant. */
    fun indexVersions(g: List<Item>): HashMap<String, Item> {
        // Counts first so the map is sized once. Only groups with several alternatives are
        // indexed.
        var n = 0; for (v in g) if (v.alts.size > 1) n += v.alts.size
        val m = HashMap<String, Item>(hn(n))
        for (repr in g) if (repr.alts.size > 1) for (a in repr.alts) m[a.id] = repr
        return m
    }

    /** Les n films et séries non vus de meilleur score (catégorie, acteurs, note,
     * récence, portrait), dans un tas min dont la tête est le plus faible retenu. */
    fun meilleurs(
        vod: List<Item>, series: List<Item>,
        visible: (Item) -> Item?,
        vus: Set<String>, g: Gouts, n: Int = 400
    ): PriorityQueue<Pair<Double, Item>> {
        val jN = g.nowDays; val hF = HashSet<String>(); val hS = HashSet<String>()
        for (k in vus) when {
            // Strips the "VOD:" prefix (4 chars) and the "SERIES:" prefix (7 chars).
            k.startsWith("VOD:")    -> hF.add(k.substring(4))
            k.startsWith("SERIES:") -> hS.add(k.substring(7))
            else -> {}
        }
        // Heap min de capacité ≤ n : garde les n plus grands scores sans tout trier.
        val pq = PriorityQueue<Pair<Double, Item>>(compareBy { it.first })
        val cleUtile = (g.acteurs != null) || (g.portrait != null)
        for (pool in arrayOf(vod, series)) for (it0 in pool) {
            val it = visible(it0) ?: continue
            if (it.poster.isNullOrEmpty()) continue
            val skip = when (it.kind) {
                Kind.VOD    -> it.id in hF
                Kind.SERIES -> it.id in hS
                else        -> ("${it.kind.name}:${it.id}") in vus
            }
            if (skip) continue
            // The key stays empty when neither acteurs nor portrait would read it.
            val cleFiche = if (cleUtile) "${it.kind.name}:${it.id}" else ""   // clé utile seulement aux acteurs/portrait
            // The category weight is capped at 5, so it contributes at most 10.
            val baseScore = ((if (it.kind == Kind.VOD) g.catV[it.cat] else g.catS[it.cat]) ?: 0.0).coerceAtMost(5.0) * 2.0
            val ach = g.acteurs?.invoke(cleFiche)?.sumOf { g.actW[it] ?: 0.0 } ?: 0.0
            val actorScore = ach.coerceAtMost(6.0) * 1.2
            // added is in seconds, so this is days since it was added. A missing date counts as
            // 365 days and scores 0. Added 45 days ago: (1 - 45/180) * 3 = 2.25. Future dates are
            // clamped to the maximum of 3.
            val recentScore = (1.0 - (if (it.added > 0) jN - it.added / 86400.0 else 365.0) / 180.0).coerceIn(0.0, 1.0) * 3.0
            val portraitScore = g.portrait?.invoke(cleFiche, it.title) ?: 0.0
            val score = baseScore + actorScore + it.rating * 0.4 + recentScore + portraitScore
            if (pq.size >= n) {
                // A score equal to the current minimum is rejected, so the earlier item stays. A
                // NaN score is also rejected.
                if (!(score > pq.peek().first)) continue   // pas au-dessus du minimum retenu
                pq.poll()
            }
            pq.add(score to it)
        }
        return pq
    }

    /** Les `k` éléments gardés les plus récents (date d'ajout), du plus récent au plus
     * ancien ; à date égale, le premier rencontré passe devant. */
    fun plusRecents(src: List<Item>, k: Int, garde: (Item) -> Item?): List<Item> {
        if (k <= 0) return emptyList()
        // Tag de source pour le tie-break stable.
        class Recent(val i: Item, val n: Int)

        // The heap head is the oldest item and, on equal dates, the one seen later, so that one is
        // evicted first. Reversing the comparator gives newest first, with earlier-seen items
        // ahead on ties.
        val cmp = Comparator<Recent> { a, b -> if (a.i.added != b.i.added) a.i.added.compareTo(b.i.added) else b.n.compareTo(a.n) }   // min => évince l'ancien, puis (added égal) le plus tardif
        val pq = PriorityQueue<Recent>(k + 1, cmp)
        var n = 0
        // An item replaces the head only if it is strictly newer, or equally new and seen earlier.
        for (s in src) { val it = garde(s) ?: continue; val e = Recent(it, n++); if (pq.size < k) pq.add(e) else if (cmp.compare(e, pq.peek()) > 0) { pq.poll(); pq.add(e) } }
        return pq.sortedWith(cmp.reversed()).map { it.i }
    }
    /**
     * 0.75 is HashMap's default load factor.
     */
    private fun hn(n: Int) = (n / 0.75f).toInt() + 16   // capacité initiale sans rehash

    /** Groupe déjà vu pour une affiche : son année, sa clé, et le suivant de même affiche. */
    private class Cible(val annee: String?, val cle: String, val suite: Cible?)

    /** Poids des goûts par catégorie et par acteur. */
    class Gouts(
        val catV: Map<String, Double>, val catS: Map<String, Double>,
        val actW: Map<String, Double>,
        /** acteurs d'une fiche, d'après sa clé. */
        val acteurs: ((String) -> List<String>)?,
        /** score d'une fiche d'après sa clé et son titre. */
        val portrait: ((String, String) -> Double)?,
        /** date courante, en jours. */
        val nowDays: Double
    )

    /** Filtre des fiches selon les catégories cachées ou montrées, par type. */
    class FiltreTitres(
        private val cachees: Map<Kind, Set<String>>,
        private val montrees: Map<Kind, Set<String>>,
        private val choisir: (Item) -> Item?,
        private val verrouNeutre: ((Item) -> Boolean)?
    ) {
        /**
         * A shown category overrides a hidden one for the same kind.
         */
        fun titre(it: Item): Item? = when {
            // Catégorie cachée et non montrée pour ce type : la fiche est exclue ; sinon le
            // verrou neutre la garde telle quelle, sinon choisir décide.
            it.cat !in montrees[it.kind].orEmpty() && it.cat in cachees[it.kind].orEmpty() -> null
            verrouNeutre?.invoke(it) == true -> it
            else -> choisir(it)
        }

        companion object {
            /** Décode le set plat « TYPE:cat » en catégories par type. */
            fun parType(set: Set<String>): Map<Kind, Set<String>> =
                Kind.values().associateWith { k -> set.filter { it.startsWith("${k.name}:") }.map { it.substringAfter(':') }.toHashSet() }
        }
    }
}
