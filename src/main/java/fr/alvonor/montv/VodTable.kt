package fr.alvonor.montv

/**
 * Table VOD dans l'esprit du live (LiveTable), mais pour les films/séries :
 * repère chaque catégorie par son en-tête et regroupe les labels d'un même pays
 * sous un onglet unique.
 */
class VodTable(
    cats: Map<String, String>,
    vod: List<Item>,
    series: List<Item>,
    labelOf: (Item) -> String?
) {
    /** Label brut → clé d'onglet (son pays). */
    val groupOfLabel: Map<String, String>
    val groups: List<Group>                  // onglets pays, triés par nombre de titres
    val unlabeled: List<Cat>                 // catégories VOD non rattachées à un onglet
    val byCat: Map<String, Cat>              // "VOD:123" / "SERIES:123" → Cat

    init {
        // Toutes les catégories VOD/SERIES, avec le token et l'en-tête de celles qui en ont un.
        val catIds = ArrayList<String>()
        val labelCat = HashMap<String, String>()  // catKey → token de l'en-tête
        val heads = HashMap<String, Labels.Head>()  // catKey → en-tête
        for ((sid, raw) in cats) {
            if (!sid.startsWith("VOD:") && !sid.startsWith("SERIES:")) continue
            catIds.add(sid)
            val head = Geo.vodCatHead(raw) ?: continue
            heads[sid] = head
            labelCat[sid] = head.token
        }
        // Labels propres connus : tokens des en-têtes de catégorie.
        val bucket = HashSet(labelCat.values)

        // Passe 1 : comptages items et labels par catégorie. Pas de filtre adulte — on filtre en sortie.
        val labelCount = HashMap<String, Int>()
        val labelNear  = HashMap<String, HashMap<String, Int>>()   // label → tokens de catégorie où il apparaît (compte)
        val catCount = HashMap<String, Int>()
        val catLabelCount = HashMap<String, HashMap<String, Int>>()
        for (list in listOf(vod, series)) {
            for (it in list) {
                // Same "KIND:id" form as the keys of cats; an item with no cat gets an empty id
                // after the colon.
                val ck = "${it.kind.name}:${it.cat ?: ""}"
                catCount[ck] = (catCount[ck] ?: 0) + 1
                val raw = labelOf(it) ?: continue
                labelCount[raw] = (labelCount[raw] ?: 0) + 1
                // Titles under a headed category vote for that category's token; the others are
                // counted per category, to infer a group later.
                val ct = labelCat[ck]
                if (ct != null) {
                    val nb = labelNear.getOrPut(raw) { HashMap() }
                    nb[ct] = (nb[ct] ?: 0) + 1
                } else {
                    val byLabel = catLabelCount.getOrPut(ck) { HashMap() }
                    byLabel[raw] = (byLabel[raw] ?: 0) + 1
                }
            }
        }

        // Passe 2 : chaque label brut est mappé à son pays (clé d'onglet).
        val groupByLabel = HashMap<String, String>()
        for ((raw, c) in labelCount) {
            // A label that is itself a header token keeps itself; otherwise a label on 10 titles,
            // 8 of them under token T, passes (80 >= 80) and maps to T.
            val bk = if (raw in bucket) raw
                else {
                    val nb = labelNear[raw]
                    val top = nb?.maxByOrNull { it.value }
                    // rattaché au token dominant seulement si au moins 80 % de ses titres y vivent
                    if (top != null && top.value * 10 >= c * 8) top.key else raw
                }
            groupByLabel[raw] = Geo.vodFamily(bk)
        }

        // Tout token de catégorie reçoit une famille, même sans titre.
        for (bk in bucket) if (!groupByLabel.containsKey(bk)) groupByLabel[bk] = Geo.vodFamily(bk)
        groupOfLabel = groupByLabel

        // Labels bruts regroupés par clé d'onglet.
        val grpLabels = HashMap<String, HashSet<String>>()
        for ((raw, key) in groupByLabel) grpLabels.getOrPut(key) { HashSet() }.add(raw)

        fun grp(k: String) = Group(k, Geo.vodName(k), Geo.vodFlag(k), grpLabels[k] ?: setOf(k), 2)
        val byGroup = HashMap<String, Group>()
        fun getGroup(k: String) = byGroup.getOrPut(k) { grp(k) }

        // Compte des titres par onglet.
        for ((raw, c) in labelCount) getGroup(groupByLabel[raw]!!).count += c

        val byCat = HashMap<String, Cat>()
        val withoutFlag = ArrayList<Cat>()
        for (ck in catIds) {
            val kind = if (ck.startsWith("VOD:")) Kind.VOD else Kind.SERIES
            val id = ck.substringAfter(':')
            val raw = cats[ck].orEmpty()
            if (LiveTable.adultRe.containsMatchIn(raw)) continue               // adultes → jamais
            if (Geo.vodCatHead(raw)?.let { Geo.resolve(it.token) } == "XXX") continue

            val cl = heads[ck]
            // Without a header, 6 titles with 4 carrying the top label pass (40 >= 36); a category
            // of 4 titles never does.
            val category = catCount[ck] ?: 0
            // Sans en-tête : label dominant seulement si au moins 5 titres et 60 % d'entre eux le portent.
            val inferred = cl?.let { groupByLabel[it.token] ?: Geo.vodFamily(it.token) }
                ?: catLabelCount[ck]?.maxByOrNull { it.value }
                    ?.let { (label, n) ->
                        if (category >= 5 && n * 10 >= category * 6) groupByLabel[label] else null
                    }
            val rest = cl?.rest ?: raw
            val displayName = Geo.cleanName(rest).ifEmpty { raw.trim() }
            val g = inferred
            // A category with no group carries an empty group key and goes to unlabeled instead of
            // a tab.
            val c = Cat(kind, id, raw, displayName, g ?: "", 0, 0)
            c.count = category
            byCat[ck] = c
            if (g == null) withoutFlag.add(c) else getGroup(g).cats.add(c)
        }

        // Un onglet non reconnu ne contenant qu'une catégorie prend le nom nettoyé de celle-ci.
        val promoted = byGroup.values.map { group ->
            if (!Geo.vodKnown(group.key) && group.cats.size == 1) {
                // The category and the title count are copied onto the replacement Group.
                Group(group.key, Geo.pretty(Labels.plain(group.cats[0].name)), group.flag, group.labels, 0).also {
                    it.cats.addAll(group.cats)
                    it.count = group.count
                }
            } else group
        }
        // byGroup is a HashMap, so groups with equal counts come out in no fixed order.
        groups = promoted.sortedByDescending { it.count }
        unlabeled = withoutFlag
        // Qualified because the local byCat shadows the property.
        this@VodTable.byCat = byCat
    }
}
