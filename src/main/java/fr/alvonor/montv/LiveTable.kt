package fr.alvonor.montv

import java.util.concurrent.ConcurrentHashMap

// Browse index for live streams: categories carrying the "LIVE:" prefix are grouped by resolved
// country, umbrella or custom bucket, and single live items get a kind flag (junk, radio, loop).
class LiveTable {

    // Memoised title-region lookups per language label; "" stands for "no region".
    private val titleKey = ConcurrentHashMap<String, String>()
    // Kind per live item id. Only non-zero kinds are stored.
    private val kinds = HashMap<String, Int>()
    var junkCount = 0
        private set
    var radioCount = 0
        private set
    var loopCount = 0
        private set
    val groups: List<Group>
    val byCat: Map<String, Cat>

    // Region key from an item's language label; null when it resolves to nothing.
    private fun titleRegion(label: String?): String? {
        if (label == null) return null
        // A failed lookup is cached as "", so each label is resolved at most once.
        val r = titleKey.getOrPut(label) { Geo.resolve(Labels.plain(label)) ?: "" }
        return r.ifEmpty { null }
    }
    fun keyOf(i: Item): String {
        // The category's group, else the item's title region.
        return byCat[i.cat ?: ""]?.group ?: titleRegion(i.lang) ?: "?"
    }
    companion object {
        const val JUNK = -1           // item kind: junk

        // Sorted title hashes of the VOD and series catalogue, binary-searched by loops().
        // A short trailing "(...)" suffix is stripped before hashing.
        fun titleHashes(vod: List<Item>, series: List<Item>): LongArray {
            val arr = LongArray(vod.size + series.size)
            var n = 0
            for (list in listOf(vod, series)) for (it in list) {
                val t = it.title
                var k = t
                val i = t.lastIndexOf('(')
                // The suffix is 5 to 7 characters including the brackets, so "Title (2019)" hashes
                // as "Title ". A title that starts with '(' is kept whole.
                if (i > 0 && t.endsWith(")") && t.length - i in 5..7) k = t.substring(0, i)
                val h = Labels.titleHash(k)
                // A zero hash means "no hash" and is left out, so the array is trimmed to n
                // afterwards.
                if (h != 0L) arr[n++] = h
            }
            // loops() binary-searches this array, which only works on sorted input.
            return arr.copyOf(n).also { it.sort() }
        }

        private val onDemandRe = Rx(
            "PLAY|STORE|REPLAY|DEMAND|A LA CARTE|\\bVOD\\b|BOX OFFICE")
        // Adult detection, run on the raw category label.
        val adultRe = Rx("(?i)(\\bxxx\\b|\\badult(e|s|es|os)?\\b|18\\s*\\+|(?<![\\w+])\\+\\s*18\\b|^\\s*18\\s*\\||\\brated[\\s-]*r\\b|\\bx[\\s-]?rated\\b|\\b[eé]roti(c|k|que|ca|co)s?\\b|\\bporn\\w*|\\bhentai\\b)")
    }

    constructor(cats: Map<String, String>, live: List<Item>, titles: LongArray? = null,
                known: LiveKinds? = null) {
        val ids = ArrayList<String>(); val labels = ArrayList<String>()
        // Ids are kept without the 5-character "LIVE:" prefix, in the map's iteration order.
        for ((id, lbl) in cats) if (id.startsWith("LIVE:")) { ids.add(id.substring(5)); labels.add(lbl) }
        // Per-category signals, accumulated in one pass over the live items.
        val counted = HashMap<String, Int>()
        val regionTally = HashMap<String, HashMap<String, Int>>()
        val markedOne = HashMap<String, Int>()
        val markedRadio = HashMap<String, Int>()
        val extTotal = HashMap<String, Int>()
        val nonJunk = HashMap<String, Int>()
        // loop candidates (kind 0) grouped per category
        val loopCand = HashMap<String, ArrayList<Item>>()
        // Warm start: item kinds and counters come from a previous export.
        if (known != null) {
            kinds.putAll(known.kinds); junkCount = known.junk; radioCount = known.radios; loopCount = known.loops
        }
        for (it in live) {
            // On a warm start no counter is incremented here, because the counts come from the
            // export.
            val k = if (known != null) {
                kinds[it.id] ?: 0
            } else {
                when {
                    Labels.junk(it.title) -> { kinds[it.id] = JUNK; junkCount++; JUNK }
                    else -> Labels.itemSpecial(it.title).also { s -> if (s != 0) kinds[it.id] = s }
                }
            }
            // Junk items count nowhere, not even in counted, so they never weigh in the percentage
            // rules below.
            if (k == JUNK) continue
            val cat = it.cat ?: continue
            counted[cat] = (counted[cat] ?: 0) + 1
            // items a category tap can show: radio (3) and kind 4 are not counted
            if (k != 3 && k != 4) nonJunk[cat] = (nonJunk[cat] ?: 0) + 1
            // Cold path only: tallies for the category verdicts below.
            if (known == null) {
                if (k == 1) markedOne[cat] = (markedOne[cat] ?: 0) + 1
                if (k == 3) { markedRadio[cat] = (markedRadio[cat] ?: 0) + 1; radioCount++ }
                if (!it.ext.isNullOrEmpty()) extTotal[cat] = (extTotal[cat] ?: 0) + 1
                if (k == 0) loopCand.getOrPut(cat) { ArrayList() }.add(it)
            }
            // region tally per category: fallback for categories without a resolved head
            titleRegion(it.lang)?.let { r -> val m = regionTally.getOrPut(cat) { HashMap() }; m[r] = (m[r] ?: 0) + 1 }
        }
        // Group keys from category heads: consecutive categories sharing a head token form a run.
        val groupKeys = arrayOfNulls<String>(ids.size)
        val heads = arrayOfNulls<Labels.Head>(ids.size)
        val parsed = Array(ids.size) { Geo.liveCatHead(labels[it]) }
        var i = 0
        while (i < ids.size) {
            val head = parsed[i]
            if (head == null) { i++; continue }
            var end = i
            // Only adjacent categories join a run. The same token further on starts a new run.
            while (end + 1 < ids.size && parsed[end + 1]?.token == head.token) end++
            var g = Geo.resolve(head.token)
            val named = Geo.countryAtStart(head.rest)
            // Every run member has a head, because its token matched.
            val sameCountry = named != null &&
                (i..end).all { Geo.countryAtStart(parsed[it]!!.rest)?.iso == named.iso }
            // An adult token resolving to "XXX" is never replaced by a country.
            if (g != "XXX") {
                // an umbrella token yields only to a country the whole run agrees on and abbreviates
                val umbrellaKept = g != null && Geo.isGroup(g) &&
                    !(sameCountry && Geo.abbreviates(head.token, named!!.phrase))
                if (!umbrellaKept) {
                    // A country named after the token wins if the token is unresolved, is that
                    // country, abbreviates it, or the whole run names it.
                    if (named != null && (g == null || g == named.iso || Geo.abbreviates(head.token, named.phrase) || sameCountry)) {
                        g = named.iso
                    } else if (g == null) {
                        g = Geo.custom(head.token)
                    }
                }
            }
            for (j in i..end) {
                heads[j] = parsed[j]
                // The adult check is made per label, so one adult category inside a run leaves the
                // run's group.
                groupKeys[j] = if (adultRe.containsMatchIn(labels[j])) "XXX" else g
            }
            i = end + 1
        }
        // Categories without a head: country at the label start, else a dominant title region, else "?".
        for (j in ids.indices) {
            if (groupKeys[j] != null) continue
            var iso = Geo.countryAtStart(labels[j])?.iso
            val top = regionTally[ids[j]]?.maxByOrNull { it.value }
            val n = counted[ids[j]] ?: 0
            if (adultRe.containsMatchIn(labels[j])) {
                iso = "XXX"
            } else if (iso == null) {
                // This needs at least 5 items and a 60% share. For example, 6 of 10 gives 60 >=
                // 60.
                iso = if (top != null && n >= 5 && top.value * 10 >= n * 6) top.key else "?"
            }
            groupKeys[j] = iso
        }
        val customs = HashMap<String, ArrayList<String>>()   // custom group key → plain head rests
        val gs = LinkedHashMap<String, Group>(); val m = HashMap<String, Cat>()
        for (j in ids.indices) {
            val g = groupKeys[j]!!
            val head = heads[j]
            val name = Geo.cleanName(head?.rest ?: labels[j]).ifEmpty { labels[j].trim() }
            if (Geo.isCustom(g) && head != null) customs.getOrPut(g) { ArrayList() }.add(Labels.plain(head.rest))
            val c = Cat(Kind.LIVE, ids[j], labels[j], name, g, Labels.special(labels[j]), Labels.theme(labels[j]))
            val n = counted[ids[j]] ?: 0
            c.count = nonJunk[ids[j]] ?: 0
            if (known != null) {
                // A category missing from the export keeps the special taken from its label.
                known.catSpecial[ids[j]]?.let { c.special = it }
            } else {
                // With at least 3 items, 30% carrying ext clears special 2. For example, 3 of 10.
                if (c.special == 2 && n >= 3 && (extTotal[ids[j]] ?: 0) * 10 >= n * 3) c.special = 0
                if (c.special == 0 && n >= 5 && (markedOne[ids[j]] ?: 0) * 10 >= n * 6) c.special = 1
                if (c.special == 0 && n >= 5 && (markedRadio[ids[j]] ?: 0) * 10 >= n * 8) c.special = 3
                // Loop detection runs only while no other verdict has been given.
                if (c.special == 0) loops(c, loopCand[ids[j]] ?: emptyList(), extTotal[ids[j]] ?: 0, titles)
            }
            m[ids[j]] = c
        }
        // Display name of a custom group: its single label, or a word shared by at least half its labels.
        fun customName(key: String): String {
            val parts = customs[key] ?: return Geo.name(key)
            if (parts.size == 1) return Geo.pretty(parts[0]).ifEmpty { Geo.name(key) }
            val top = parts.mapNotNull { p -> p.split(' ').firstOrNull { it.length >= 3 } }
                .groupingBy { it }.eachCount().maxByOrNull { it.value }
            // At least half the labels must share the word. For example, 2 of 4 qualifies.
            return if (top != null && top.value * 2 >= parts.size) Geo.pretty(top.key) else Geo.name(key)
        }
        for (id in ids) {
            val c = m[id]!!
            // gs keeps insertion order, so groups appear in the order of their first category.
            val lg = gs.getOrPut(c.group) {
                Group(c.group, if (Geo.isCustom(c.group)) customName(c.group) else Geo.name(c.group),
                    Geo.flag(c.group), domaine = if (Geo.isCustom(c.group)) Group.D_LITTERAL else Group.D_CHAINES)
            }
            lg.cats.add(c)
            // This sums c.count, which leaves out junk, radio and kind-4 items.
            lg.count += c.count
        }
        groups = gs.values.toList()
        byCat = m
    }

    // Loop verdict for one category: either the whole category (special 2) or its single
    // items without ext (kind 2), depending on how many titles match the catalogue.
    private fun loops(c: Cat, items: List<Item>, guide: Int, titles: LongArray?) {
        // With fewer than 5 candidates, or theme 1 or 4, no verdict is given.
        if (items.size < 5 || c.theme == 1 || c.theme == 4) return
        val names = items.map { Labels.baseName(it.title) }
        val numbered = names.map { Labels.numbered(it) }
        val runs = HashMap<Any, HashSet<Int>>()
        for (run in numbered) run?.let { runs.getOrPut(it.first) { HashSet() }.add(it.second) }
        val onDemandLabel = onDemandRe.containsMatchIn(Labels.plain(c.raw))
        val gridThemeSource = onDemandLabel || c.theme == 2
        val inCatalogue = BooleanArray(items.size)
        val inNumberedRun = BooleanArray(items.size)
        var withoutExt = 0; var exact = 0; var defensive = 0
        for (j in items.indices) {
            val pair = numbered[j]
            if (titles != null) {
                val h = Labels.titleHash(pair?.first ?: names[j])
                inCatalogue[j] = h != 0L && titles.binarySearch(h) >= 0
            }
            // The name must belong to a numbered run with at least 6 distinct numbers in this
            // category.
            inNumberedRun[j] = pair != null && (runs[pair.first]?.size ?: 0) >= 6
            val e = items[j].ext
            if (e.isNullOrEmpty()) {
                withoutExt++
                if (inCatalogue[j]) exact++
                if (inCatalogue[j] || inNumberedRun[j]) defensive++
            }
        }
        if (withoutExt == 0) return
        // guide counts ext over all items in the category, not only candidates, so any ext blocks
        // the whole-category verdict. For example, 10 items need 3 exact matches, or 5 defensive
        // ones on an on-demand or theme-2 label, or 2 exact matches on an on-demand label.
        val wholeCategoryLoop = guide == 0 && (
            exact * 10 >= items.size * 3 ||
                (gridThemeSource && defensive * 2 >= items.size) ||
                (onDemandLabel && exact * 100 >= items.size * 15))
        // This needs exact >= withoutExt / 5, so it never fires without catalogue matches.
        val themedBurst = !wholeCategoryLoop && (c.theme == 3 || c.theme == 2) && exact * 5 >= withoutExt
        // Items are not flagged one by one here. The category's special 2 stands for all of them.
        if (wholeCategoryLoop) { c.special = 2; loopCount += items.size; return }
        for (j in items.indices) {
            if (items[j].ext.isNullOrEmpty() && (themedBurst || inCatalogue[j])) {
                kinds[items[j].id] = 2
                loopCount++
            }
        }
    }

    fun kindOf(i: Item): Int = kinds[i.id] ?: 0
    // Verdicts of this build for a warm start: item kinds plus the special of every category.
    fun export(): LiveKinds {
        val sp = HashMap<String, Int>()
        for (c in byCat.values) sp[c.id] = c.special
        // Kinds are copied, so the export does not change if this table later alters its own map.
        return LiveKinds(HashMap(kinds), sp, junkCount, radioCount, loopCount)
    }
}
