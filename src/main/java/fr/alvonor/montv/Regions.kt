package fr.alvonor.montv

import android.content.Context
import android.util.Log
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.util.Locale

/**
 * Le filtre qui choisit quelles chaînes et quels films sont montrés :
 * les chaînes par pays ou groupe, les films et séries par langue, et
 * chaque catégorie à la main par-dessus.
 */
object Regions {
    private const val KINDS_FORMAT = 1
    const val NONE = "-"
    /** Clé du groupe des films et séries sans langue. */
    const val NO_LANG = ""

    private val writeLock = Any()

    /** Les pays retenus par défaut, pour la table qui les a donnés. */
    @Volatile private var defaultFor: Pair<LiveTable, Set<String>>? = null

    private val liveLock = Any()
    @Volatile private var liveCache: Triple<Any, Any, LiveTable>? = null

    /** Les onglets pays, gardés pour la table qui les a donnés. */
    @Volatile private var liveGroupsFor: Pair<LiveTable, List<Group>>? = null

    /** La table des chaînes, refaite quand le catalogue change ; l'examen des noms est repris du disque s'il est encore juste. */
    fun live(): LiveTable {
        val cats = Catalog.cats; val live = Catalog.live
        // The catalog objects are compared by identity. A new map or list rebuilds the table even
        // if its content is equal.
        liveCache?.let { if (it.first === cats && it.second === live) return it.third }
        synchronized(liveLock) {
            // This is checked again under the lock, so threads that waited on the same catalog
            // reuse the table built by the first thread.
            liveCache?.let { if (it.first === cats && it.second === live) return it.third }
            val t0 = System.currentTimeMillis()
            val sig = signature(cats, live)
            val kinds = readKinds(sig)
            // With kinds from disk, the title hashes of films and series are never computed. That
            // is the expensive part this file saves.
            val table = if (kinds != null) LiveTable(cats, live, null, kinds)
                else LiveTable(cats, live, LiveTable.titleHashes(Catalog.vod, Catalog.series))
            if (kinds == null) writeKinds(sig, table.export())
            liveCache = Triple(cats, live, table)
            Log.i("MonTVDiag", "Pays des chaînes : ${table.groups.size} pays ou groupes, ${table.byCat.size} catégories, " +
                "${live.size} chaînes dont ${table.junkCount} fausses écartées, " +
                "${table.radioCount} radios et ${table.loopCount} boucles reconnues à leur nom " +
                "(${System.currentTimeMillis() - t0} ms" +
                if (kinds != null) ", examen des noms repris du disque)" else ", examen complet)")
            return table
        }
    }

    // ---------------- la mémoire sur le téléphone ----------------

    private fun kindsFile(): File? = Tor.appCtx?.let { File(it.filesDir, "chaines-genres.bin") }

    /** Empreinte des chaînes et des catégories : si rien n'a bougé, l'examen gardé sur le disque est encore juste. */
    private fun signature(c: Map<String, String>, l: List<Item>): Long {
        // The fingerprint mixes each channel's id, title, category and whether ext is set, then
        // only the "LIVE:" categories, the film and series counts, and the app version code. Any
        // of these changing makes the saved examination stale.
        var h = 1125899906842597L
        for (x in l) h = (((h * 31 + x.id.hashCode()) * 31 + x.title.hashCode()) * 31 + (x.cat?.hashCode() ?: 0)) * 31 +
            (if (x.ext.isNullOrEmpty()) 0 else 1)
        for ((k, v) in c) if (k.startsWith("LIVE:")) h = (h * 31 + k.hashCode()) * 31 + v.hashCode()
        return ((h * 31 + Catalog.vod.size) * 31 + Catalog.series.size) * 31 +
            (Tor.appCtx?.let { BuildConfigCompat.versionCode(it) } ?: 0L)
    }

    private fun readKinds(sig: Long): LiveKinds? {
        val f = kindsFile() ?: return null
        if (!f.exists()) return null
        return try {
            DataInputStream(BufferedInputStream(f.inputStream(), 65536)).use { dis ->
                if (dis.readInt() != KINDS_FORMAT || dis.readLong() != sig) return null
                val junk = dis.readInt(); val radios = dis.readInt(); val loops = dis.readInt()
                val kinds = HashMap<String, Int>(); val n = dis.readInt()
                repeat(n) { kinds[dis.readUTF()] = dis.readByte().toInt() }
                val catSpecial = HashMap<String, Int>(); val m = dis.readInt()
                repeat(m) { catSpecial[dis.readUTF()] = dis.readByte().toInt() }
                LiveKinds(kinds, catSpecial, junk, radios, loops)
            }
        } catch (_: Exception) {
            // A truncated or unreadable file is deleted, so the next call redoes the full
            // examination instead of failing again.
            f.delete(); null
        }
    }

    private fun writeKinds(sig: Long, k: LiveKinds) {
        val f = kindsFile() ?: return
        // The data goes to a ".tmp" file and is then renamed, so a reader never opens a
        // half-written file. Write errors are dropped, and the only cost is a full examination
        // next time.
        val tmp = File(f.parentFile, f.name + ".tmp")
        try {
            DataOutputStream(BufferedOutputStream(tmp.outputStream(), 65536)).use { dos ->
                dos.writeInt(KINDS_FORMAT); dos.writeLong(sig)
                dos.writeInt(k.junk); dos.writeInt(k.radios); dos.writeInt(k.loops)
                dos.writeInt(k.kinds.size)
                // The field order must match readKinds exactly. writeByte keeps only the low 8
                // bits, so each kind and special value must fit in a byte.
                for ((id, kd) in k.kinds) { dos.writeUTF(id); dos.writeByte(kd) }
                dos.writeInt(k.catSpecial.size)
                for ((key, sp) in k.catSpecial) { dos.writeUTF(key); dos.writeByte(sp) }
            }
            tmp.renameTo(f)
        } catch (_: Exception) {}
    }

    /** Prépare les deux tables en arrière-plan, pour que l'ouverture des réglages les trouve toutes prêtes. */
    fun warm() {
        Thread {
            // Background priority keeps this preparation from slowing the interface thread.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND)
            try {
                live(); vod()
            } catch (e: Exception) {
                Log.w("MonTVDiag", "Pays et langues : préparation impossible : $e")
            }
        }.start()
    }

    // ----- les voix des films et des séries -----

    @Volatile private var vodCache: Triple<Any, Any, VodTable>? = null
    private val vodLock = Any()

    /** Sans attendre : la table des langues si elle est déjà prête, sinon null. */
    fun vodIfReady(): VodTable? {
        val c = vodCache
        return if (c != null && c.first === Catalog.cats && c.second === Catalog.vod) c.third else null
    }

    /** Les langues des films et séries, refaites quand le catalogue change. */
    fun vod(): VodTable {
        val cats = Catalog.cats; val vod = Catalog.vod; val series = Catalog.series
        vodCache?.let { if (it.first === cats && it.second === vod) return it.third }
        synchronized(vodLock) {
            vodCache?.let { if (it.first === cats && it.second === vod) return it.third }
            val t0 = System.currentTimeMillis()
            val table = VodTable(cats, vod, series) { Catalog.effLang(it) }
            vodCache = Triple(cats, vod, table)
            Log.i("MonTVDiag", "Langues des films et séries : ${table.groups.size} langues (${System.currentTimeMillis() - t0} ms)")
            return table
        }
    }

    fun keyOf(i: Item): String = live().keyOf(i)

    // ----- les pays des chaînes -----

    /** Sans attendre : la table des chaînes si elle est déjà prête, sinon null. */
    fun liveIfReady(): LiveTable? {
        val c = liveCache
        return if (c != null && c.first === Catalog.cats && c.second === Catalog.live) c.third else null
    }

    // ----- les catégories -----

    /** Le nom d'une catégorie tel qu'on le lit, sans son préfixe de pays ou de langue. */
    fun catTitle(kind: Kind, id: String?): String {
        val raw = Catalog.catName(kind, id)
        // An empty name is returned as is, with no prefix to cut.
        if (raw.isEmpty()) return raw
        val head = if (kind == Kind.LIVE) Geo.liveCatHead(raw) else Geo.vodCatHead(raw)
        val name = Geo.cleanName(head?.rest ?: raw)
        // La coupe ne doit jamais laisser le nom vide.
        return name.ifEmpty { raw.trim() }
    }

    // ----- les pays par défaut -----

    private fun defaultLive(table: LiveTable): Set<String> {
        val groups = table.groups.filter { Geo.isCountry(it.key) || Geo.isGroup(it.key) }
        val countries = groups.sumOf { it.cats.size }
        // Moins de 60 % des catégories rangées par pays ou groupe : pas de choix par défaut.
        if (countries * 10 < table.byCat.size * 6) return emptySet()
        val keys = groups.map { it.key }.toHashSet()
        val sys = LangueApp.localeSysteme()
        val picked = LinkedHashSet<String>()
        // Le pays du système d'abord, s'il y est.
        sys.country.uppercase(Locale.ROOT).let { if (it in keys) picked += it }
        val near = when (sys.language) {
            "fr" -> listOf("FR"); "ar" -> listOf("ARAB"); "en" -> listOf("GB", "US"); "es" -> listOf("ES")
            "pt" -> listOf("PT", "BR"); "de" -> listOf("DE"); "it" -> listOf("IT"); "nl" -> listOf("NL")
            "ru" -> listOf("RU"); "tr" -> listOf("TR"); "pl" -> listOf("PL"); "ro" -> listOf("RO"); "el" -> listOf("GR")
            "sq" -> listOf("AL"); "nb", "no" -> listOf("NO"); "sv" -> listOf("SE"); "da" -> listOf("DK"); "fi" -> listOf("FI")
            "bg" -> listOf("BG"); "cs" -> listOf("CZ"); "hu" -> listOf("HU"); "hr" -> listOf("HR"); "sr" -> listOf("RS")
            "he", "iw" -> listOf("IL"); "fa" -> listOf("IR"); "hi" -> listOf("ASIA", "IN")
            else -> emptyList()
        }
        // Les pays de la langue ne servent que si le pays du système n'a rien donné.
        val hasCountry = picked.isNotEmpty() && sys.country.isNotEmpty()
        if (!hasCountry) near.forEach { if (it in keys) picked += it }
        // Ce qui ne dit pas son pays suit dès qu'un pays est retenu.
        if (picked.isNotEmpty() && table.groups.any { it.key == "?" }) picked += "?"
        return picked
    }

    /** Transpose un choix de langues d'avant en pays. */
    private fun fromOldLangs(ctx: Context, table: LiveTable): Set<String>? {
        if (!Store.langsSet(ctx)) return null
        val langs = Store.langs(ctx) - "XXX"
        // If nothing remains once "XXX" is removed, everything was checked before, and the empty
        // set means all countries.
        if (langs.isEmpty()) return emptySet() // tout coché avant : tout garder
        val keys = table.groups.map { it.key }.toHashSet()
        val picked = LinkedHashSet<String>()
        for (lg in langs) {
            val wanted = when (lg) {
                "EN" -> listOf("GB", "US")
                "QFR" -> listOf("FR")
                else -> listOfNotNull(Geo.resolve(lg))
            }
            wanted.forEach { if (it in keys) picked += it }
        }
        // No old language maps to a present country, so defaultLive decides instead.
        if (picked.isEmpty()) return null
        if (table.groups.any { it.key == "?" }) picked += "?"
        return picked
    }

    /** Les pays retenus : vide si tous le sont. */
    fun liveRegions(ctx: Context): Set<String> {
        Store.liveRegionsOrNull(ctx)?.let { return it }
        // The default set is cached against the table's identity and is worked out again once the
        // catalog changes.
        val table = live(); defaultFor?.let { if (it.first === table) return it.second }
        // Sans choix enregistré : celui d'avant s'il y en a un, sinon les pays par défaut.
        val set = fromOldLangs(ctx, table) ?: defaultLive(table)
        defaultFor = table to set
        return set
    }

    /** Le pays principal : celui enregistré, sinon le premier pays par défaut, sinon celui du système. */
    fun mainCountry(ctx: Context): String = Store.mainCountry(ctx)
        ?: liveIfReady()?.let { defaultLive(it).firstOrNull { k -> Geo.isCountry(k) || Geo.isGroup(k) } }
        ?: LangueApp.localeSysteme().country.uppercase(Locale.ROOT).ifEmpty { "FR" }

    fun liveOn(ctx: Context, key: String): Boolean {
        val set = liveRegions(ctx)
        return set.isEmpty() || key in set
    }

    fun setLiveOn(ctx: Context, key: String, on: Boolean) {
        synchronized(writeLock) {
            val table = live()
            val current = liveRegions(ctx)
            // If everything is on, turning a country on changes nothing. Turning one off first
            // lists every group except "XXX", so the others stay on.
            val base = if (current.isEmpty()) if (on) return else table.groups.map { it.key }.filter { it != "XXX" }.toSet() else current
            val next = (if (on) base + key else base - key) - NONE
            // An empty stored set means "all", so a real empty choice is saved as NONE. NONE is
            // removed from the set before each change.
            Store.setLiveRegions(ctx, if (next.isEmpty()) setOf(NONE) else next)
            // Un pays refusé perd aussi ses catégories montrées à la main.
            if (!on) table.groups.firstOrNull { it.key == key }?.let { g ->
                Store.setShown(ctx, Store.shown(ctx) - g.cats.map { it.key }.toSet())
            }
        }
    }

    fun setLiveAll(ctx: Context, all: Boolean) {
        synchronized(writeLock) {
            if (all) Store.setLiveRegions(ctx, emptySet())
            else { Store.clearLiveRegions(ctx); defaultFor = null }
        }
    }

    fun kindOn(ctx: Context, kind: Int): Boolean = Store.chShowKind(ctx, kind)
    fun setKindOn(ctx: Context, kind: Int, on: Boolean) = Store.setChShowKind(ctx, kind, on)

    // ----- les langues de voix -----

    fun wantedLabels(ctx: Context): Set<String>? {
        val saved = Store.langs(ctx)
        if (saved.isEmpty()) return null
        // La famille d'abord : qui dit FR veut aussi QFR et QC.
        val families = saved.map { Geo.vodFamily(it) }.toHashSet()
        val wanted = HashSet(saved)
        // Choosing the FR family also brings in QFR and QC, even before the language table is
        // ready.
        if ("FR" in families) { wanted += "QFR"; wanted += "QC" }
        // Un groupe de la même famille, ou qui porte une langue choisie, est voulu en entier.
        val vod = vodIfReady() ?: return wanted
        for (g in vod.groups) {
            if (g.key in families || g.labels.any { it in saved }) {
                wanted += g.labels
            }
        }
        // Si aucun groupe n'est voulu, le choix ne filtre rien.
        val inGroups = vod.groups.filter { it.key != "XXX" }.any { g -> g.labels.any { it in wanted } }
        // null means no filtering. langOn then shows every group.
        return if (inGroups) wanted else null
    }

    fun langOn(ctx: Context, g: Group): Boolean {
        // The empty key is the group without language, and it is never filtered.
        if (g.key == "") return true // Films sans langue : toujours montrés.
        val wanted = wantedLabels(ctx) ?: return true
        return g.labels.any { it in wanted }
    }

    /** Refuse d'éteindre la dernière langue : renvoie false dans ce cas. */
    fun setLangOn(ctx: Context, g: Group, on: Boolean): Boolean {
        synchronized(writeLock) {
        if (g.key == "") return true
        val vod = vod()
        // With no filter, every label counts as chosen, and the change is then applied to that
        // full set.
        val current = wantedLabels(ctx) ?: emptySet()
        val base = if (current.isEmpty()) {
            if (on) return true // tout était déjà coché
            vod.groups.flatMap { it.labels }.toSet()
        } else current
        // L'inconnu reste comme il était : on ne retire que ce qu'on a dit.
        val unlabeled = base.filter { it == "XXX" }
        val next = if (on) base + g.labels else base - g.labels
        // Refuses a set with no real language left, which would hide every film.
        if (next.none { it != "XXX" }) return false
        Store.setLangs(ctx, next + unlabeled)
        // Une langue refusée perd aussi ses catégories montrées à la main.
        if (!on) Store.setShown(ctx, Store.shown(ctx) - g.cats.map { it.key }.toSet())
        return true
        }
    }

    // ----- le match -----

    private fun groupOf(c: Cat): Group? = vod().groups.firstOrNull { it.key == c.group }

    private fun baseOn(ctx: Context, c: Cat): Boolean {
        if (c.kind == Kind.LIVE) {
            // Special 3 categories are never shown live, even if their country is on.
            if (c.special == 3) return false
            if (!liveOn(ctx, c.group)) return false
            if (c.special != 0 && !kindOn(ctx, c.special)) return false
        } else if (c.group != "") {
            // Films et séries : seule la langue du groupe compte.
            val g = groupOf(c)
            if (g != null && !langOn(ctx, g)) return false
        }
        return true
    }

    fun catOn(ctx: Context, c: Cat): Boolean {
        // A category shown by hand wins over both the country or language filter and the hidden
        // list.
        if (c.key in Store.shown(ctx)) return true // Montrée à la main : toujours visible.
        return baseOn(ctx, c) && c.key !in Store.hidden(ctx)
    }

    fun setCatOn(ctx: Context, c: Cat, on: Boolean) = setCatsOn(ctx, listOf(c), on)

    /** Tout garder, ou revenir aux langues du système. */
    fun setLangAll(ctx: Context, all: Boolean) {
        synchronized(writeLock) {
            val base = if (all) emptySet() else Store.family(Store.systemLang())
            Store.setLangs(ctx, base)
        }
    }

    /**
     * Le même choix pour plusieurs catégories, en une seule écriture.
     * Une catégorie que le pays ou la langue refuse passe dans les
     * montrées ; une que le réglage montre passe dans les cachées.
     */
    fun setCatsOn(ctx: Context, cats: List<Cat>, on: Boolean) {
        synchronized(writeLock) {
            val hidden = HashSet(Store.hidden(ctx)); val shown = HashSet(Store.shown(ctx))
            for (c in cats) {
                val base = baseOn(ctx, c)
                if (on) {
                    hidden.remove(c.key)
                    // The sets stay minimal. A category goes into "shown" only when country or
                    // language refuses it, and into "hidden" only when they allow it.
                    if (base) shown.remove(c.key) else shown.add(c.key)
                } else {
                    shown.remove(c.key)
                    if (base) hidden.add(c.key)
                }
            }
            Store.setHidden(ctx, hidden); Store.setShown(ctx, shown)
        }
    }

    // ----- ce qu'on montre -----

    fun groups(kind: Kind): List<Group> {
        if (kind == Kind.LIVE) return liveGroups()
        val vod = vod()
        val out = ArrayList<Group>()
        for (g in vod.groups) {
            if (g.key == "XXX") continue
            val cats = g.cats.filter { it.kind == kind }
            if (cats.isEmpty()) continue
            out += g.copie(cats)
        }
        val iso = vod.unlabeled.filter { it.kind == kind }
        if (iso.isNotEmpty()) {
            // The group without language has the empty key, so langOn and vodTabs treat it apart.
            val g = Group("", Labels.contexteApp()?.let { s(it, R.string.regions_sans_langue) } ?: "", "🎬")
            g.cats += iso
            g.count = iso.sumOf { it.count }
            out += g
        }
        return out
    }

    /** Les onglets pays, gardés pour la table courante. */
    private fun liveGroups(): List<Group> {
        val table = live()
        // This cache sits outside any lock. A race only builds the same list twice.
        liveGroupsFor?.let { if (it.first === table) return it.second }
        val out = ArrayList<Group>()
        for (gg in table.groups) {
            if (gg.key == "XXX") continue
            // Sans les catégories spéciales 3 ni les catégories vides.
            val cats = gg.cats.filter { it.special != 3 && it.count > 0 }
            if (cats.isEmpty()) continue
            // The original group is reused when no category was filtered out.
            out += if (cats.size == gg.cats.size) gg else gg.copie(cats)
        }
        liveGroupsFor = table to out
        return out
    }

    /** Vrai si au moins une catégorie du groupe est montrée. */
    fun groupShown(ctx: Context, g: Group): Boolean = g.cats.any { catOn(ctx, it) }

    /** Le pays principal d'abord, puis les pays par défaut, puis le reste ; à égalité, le plus de chaînes d'abord. */
    fun liveTabs(ctx: Context): List<Group> {
        val table = live()
        val picks = (setOf(mainCountry(ctx)) + defaultLive(table))
        return groups(Kind.LIVE).map { it to it.cats.filter { c -> catOn(ctx, c) }.sumOf { c -> c.count } }
            .filter { it.second > 0 }
            .sortedWith(compareBy<Pair<Group, Int>> { (g, _) -> if (g.key == mainCountry(ctx)) 0 else if (g.key in picks) 1 else 2 }
                .thenByDescending { it.second }).map { it.first }
    }

    /** Les langues proposées, dans l'ordre des volumes. */
    fun vodTabs(ctx: Context, kind: Kind): List<Group> =
        groups(kind).filter { it.key != "" && groupShown(ctx, it) }.sortedByDescending { it.count }

    /** Résumé du choix : les groupes retenus, puis le nombre de catégories montrées. */
    fun summary(ctx: Context, kind: Kind): String {
        // Pour la phrase qu'on lit, pas celle du système.
        val cx = Labels.contexteLangue(ctx)
        val all = groups(kind)
        val shown = all.filter { it.key != "" && groupShown(ctx, it) }
        val total = all.sumOf { g -> g.cats.count { catOn(ctx, it) } }
        val what = if (shown.isEmpty()) s(cx, if (kind == Kind.LIVE) R.string.regions_aucun_pays else R.string.regions_aucune_langue)
            else if (shown.size == all.count { it.key != "" } && shown.size > 3)
                s(cx, if (kind == Kind.LIVE) R.string.regions_tous_pays else R.string.regions_toutes_langues)
            else if (shown.size <= 3) shown.joinToString(", ") { it.nom(cx) }
            else n(cx, R.plurals.regions_n_autres, shown.size - 2, shown.take(2).joinToString(", ") { it.nom(cx) }, shown.size - 2)
        return "$what · " + n(cx, R.plurals.regions_n_categories, total, total)
    }

    // ----- la vue instantanée -----

    /** Les réglages figés d'un coup, pour filtrer beaucoup de chaînes sans relire le stockage à chaque fois. */
    fun liveView(ctx: Context): LiveView {
        val table = live()
        return LiveView(table, liveRegions(ctx), Store.hidden(ctx), Store.shown(ctx),
            BooleanArray(5) { it in 1..2 && kindOn(ctx, it) })
    }

    class LiveView(private val t: LiveTable, private val regions: Set<String>,
                   private val hidden: Set<String>, private val shown: Set<String>,
                   private val kinds: BooleanArray) {
        /**
         * This is a plain HashMap filled on the first check of each category. The settings are
         * frozen when the view is made, so any change needs a new view.
         */
        private val memo = HashMap<String, Boolean>()

        private fun catOn(c: Cat): Boolean = memo.getOrPut(c.id) {
            if (c.special == 3) false
            else if (c.key in shown) true
            else if (c.key in hidden) false
            else if (c.group == "XXX") true
            else (regions.isEmpty() || c.group in regions) && (c.special == 0 || kinds[c.special])
        }

        fun pass(i: Item): Boolean {
            val k = t.kindOf(i)
            // Items of kind -1 are never shown, whatever their category.
            if (k == -1) return false
            val c = t.byCat[i.cat ?: ""]
            // Sans catégorie connue : seules les chaînes ordinaires passent, si « ? » est retenu.
            if (c == null) return k == 0 && (regions.isEmpty() || "?" in regions)
            // Kinds 3 and 4 never pass, even in a category shown by hand.
            if (k == 3 || k == 4 || !catOn(c)) return false
            // In a special category every channel passes. In an ordinary one, a kind 1 or 2
            // channel needs its kind on or the category shown by hand.
            return c.special != 0 || k == 0 || kinds[k] || c.key in shown
        }
    }
}
