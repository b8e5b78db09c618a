/*
 * Works out a language marker (VOST, MULTI, FR or VO) for catalogue items from their titles and
 * category labels, and turns it into a one-element set of declared languages. Markers for the
 * whole VOD and series lists are computed into an immutable Marqueurs snapshot that is valid only
 * for the exact list and map instances it was built from. Per-title codes can be taken from a
 * table read through MarqueursCache, checked against empreinteRegle. The snapshot is built by
 * preparer or preparerEnFond, either on the calling thread or on one daemon worker, and declaredOf
 * reads it. On the main thread with no snapshot ready, declaredOf computes the single item
 * directly and adds the time spent to a running total.
 */
package fr.alvonor.montv

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

internal object LangDecl {

    /**
     * Defaults to false, so until the host replaces it every computation runs on the calling
     * thread.
     */
    @Volatile
    var surFilPrincipal: () -> Boolean = { false }

    /**
     * Invoked at most once, when the total fallback time passes SEUIL_ANOMALIE_NS (100 ms);
     * anything it throws is swallowed.
     */
    @Volatile var anomalieFilPrincipal: (String) -> Unit = {}
    const val SEUIL_ANOMALIE_NS = 100_000_000L
    private val dejaSignale = AtomicBoolean(false)
    val replisFilPrincipal = AtomicInteger(0)

    /**
     * Running sum of fallback durations in nanoseconds, compared against SEUIL_ANOMALIE_NS.
     */
    @Volatile private var nanosRepli = 0L

    @Volatile var journal: (String) -> Unit = {}

    val calculsTable = AtomicInteger(0)

    /**
     * Count of titles recomputed by the latest calculer; stays -1 until the first computation.
     */
    @Volatile
    var dernierDelta = -1
        private set

    const val VERSION_MARQUEURS = 1

    /**
     * Latest snapshot, replaced as a whole and read without locking by prete.
     */
    @Volatile private var marqueurs: Marqueurs? = null
    private val calculLock = Any()

    /**
     * A single daemon thread at below-normal priority, so queued tasks run one at a time in
     * submission order and never keep the JVM alive.
     */
    private val executeur: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "langue-marqueurs").apply { isDaemon = true; priority = Thread.NORM_PRIORITY - 1 }
    }

    /**
     * Holds the vod list of the queued background preparation, so repeated requests for that same
     * list are dropped.
     */
    private val demandeEnCours = AtomicReference<List<Item>?>(null)

    @Volatile
    var dernierFilCalcul: String = ""
        private set

    private val vostRe = Rx("\\b(VOSTFR|VOSTA|VOST|SUBFRENCH|STFR)\\b", RegexOption.IGNORE_CASE)
    private val multiRe = Rx("\\bMULTI\\b", RegexOption.IGNORE_CASE)
    private val frMarkRe = Rx("\\b(VFF|VFQ|VFI|VF2|TRUEFRENCH|FRENCH)\\b", RegexOption.IGNORE_CASE)
    private val voRe = Rx("\\bVO\\b")
    private val suffixRe = Rx("\\(([A-Za-z]{2})\\)\\s*$")

    /**
     * Phrases such as "MULTI SUBS" or "FRENCH SUB" are blanked out before detection, so a title
     * like "Film MULTI SUBS" gives null rather than MULTI.
     */
    private val subRe = Rx("\\b(MULTI|FRENCH)[\\s-]*SUBS?\\b", RegexOption.IGNORE_CASE)

    private val strongRe = Rx("\\b(VFF|VFQ|VFI|VF2|TRUEFRENCH)\\b", RegexOption.IGNORE_CASE)
    /**
     * Matches FRENCH inside brackets, for example "[1080p FRENCH]".
     */
    private val frBracketRe = Rx("[(\\[][^)\\]]*\\bFRENCH\\b[^)\\]]*[)\\]]", RegexOption.IGNORE_CASE)

    private fun frenchLabel(l: String): Boolean = l == "QFR" || l == "QC" ||
        Geo.vodFamily(l) == "FR"

    // Empreinte des règles de détection, transmise au cache des marqueurs
    val empreinteRegle: Int by lazy {
        // Pattern text and flags are mixed in first. Then every two- and three-letter uppercase
        // label (18,252 probes) and a few words are run through frenchLabel. A change to the
        // regexes or to what Geo.vodFamily returns therefore changes the fingerprint.
        var h = 1
        for (r in listOf(vostRe, multiRe, frMarkRe, voRe, subRe, strongRe, frBracketRe))
            h = h * 31 * 31 + r.pattern.hashCode() * 31 + r.flags
        val sb = StringBuilder()
        fun sonde(l: String) { if (frenchLabel(l)) sb.append(l).append(',') }
        for (a in 'A'..'Z') for (b in 'A'..'Z') {
            sonde("$a$b")
            for (c in 'A'..'Z') sonde("$a$b$c")
        }
        for (l in listOf("FRENCH", "FRANCAIS", "QUEBEC", "CANADA", "TRUEFRENCH",
            "VOSTFR", "LATINO", "MULTI", "BELGIQUE", "SUISSE")) sonde(l)
        h * 31 + sb.toString().hashCode()
    }

    /**
     * Checked in priority order VOST, MULTI, FR, VO, so "Film MULTI VOSTFR" gives VOST. When a
     * label is given and is not French, a plain FRENCH counts only if it is in brackets: with
     * label "EN", "Titre FRENCH" gives null but "Titre (FRENCH)" gives FR.
     */
    fun markerOf(s: String, label: String? = null): String? {
        val texte = subRe.replace(s, " ")
        val fr = frMarkRe.containsMatchIn(texte) && (label == null || frenchLabel(label) ||
            strongRe.containsMatchIn(texte) || frBracketRe.containsMatchIn(texte))
        return when {
            vostRe.containsMatchIn(texte) -> "VOST"
            multiRe.containsMatchIn(texte) -> "MULTI"
            fr -> "FR"
            voRe.containsMatchIn(texte) -> "VO"
            else -> null
        }
    }

    /**
     * The item's own lang wins. Otherwise VOD and series items use their category's head token.
     * Failing that, they use a two-letter suffix in parentheses at the end of the title,
     * uppercased, so "Film (gb)" gives "UK". Other kinds without lang give null.
     */
    fun effLang(it: Item, cats: Map<String, String>): String? = it.lang ?: run {
        if (it.kind != Kind.VOD && it.kind != Kind.SERIES) return null
        var t = catLangTypes
        // The per-kind tables are rebuilt only when a different map instance arrives; a map edited
        // in place keeps the old entries.
        if (t == null || t.src !== cats) {
            val vod = HashMap<String, String?>(); val ser = HashMap<String, String?>()
            for ((k, label) in cats) when {
                k.startsWith("VOD:") -> vod[k.substring(4)] = Geo.vodCatHead(label)?.token
                k.startsWith("SERIES:") -> ser[k.substring(7)] = Geo.vodCatHead(label)?.token
            }
            t = CatLang(cats, vod, ser); catLangTypes = t
        }
        val typeMap = if (it.kind == Kind.VOD) t.vod else t.series
        typeMap[it.cat]
            ?: suffixRe.find(it.title)?.groupValues?.get(1)?.uppercase()?.let { x -> if (x == "GB") "UK" else x }
    }

    private class CatLang(val src: Map<String, String>,
                          val vod: Map<String, String?>, val series: Map<String, String?>)
    @Volatile private var catLangTypes: CatLang? = null

    /**
     * Identity comparison: equal contents held in new instances do not match.
     */
    private fun prete(vod: List<Item>, series: List<Item>, cats: Map<String, String>): Marqueurs? =
        marqueurs?.takeIf { it.vod === vod && it.series === series && it.cats === cats }

    fun marqueursPrets(vod: List<Item>, series: List<Item>, cats: Map<String, String>): Boolean =
        prete(vod, series, cats) != null

    /**
     * Double-checked: the lock-free read covers the common case, and the re-check under calculLock
     * stops two threads from computing the same inputs.
     */
    private fun ensureMarkers(vod: List<Item>, series: List<Item>, cats: Map<String, String>): Marqueurs {
        prete(vod, series, cats)?.let { return it }
        synchronized(calculLock) {
            prete(vod, series, cats)?.let { return it }
            val m = calculer(vod, series, cats)
            marqueurs = m
            return m
        }
    }

    fun preparer(vod: List<Item>, series: List<Item>, cats: Map<String, String>) {
        if (surFilPrincipal()) preparerEnFond(vod, series, cats)
        else ensureMarkers(vod, series, cats)
    }

    /**
     * Returns false when submission throws; a failing task is logged only by its exception class
     * name.
     */
    fun executer(tache: () -> Unit): Boolean = try {
        executeur.execute {
            try { tache() } catch (t: Throwable) {
                journal("Langue : tâche de fond impossible : ${t.javaClass.simpleName}")
            }
        }
        true
    } catch (_: Throwable) { false }

    /**
     * With no callback, it returns early if the snapshot is ready or this vod list is already
     * queued. With a callback it always submits, so the callback runs after the markers exist.
     */
    fun preparerEnFond(vod: List<Item>, series: List<Item>, cats: Map<String, String>,
                       ensuite: (() -> Unit)? = null) {
        if (ensuite == null && prete(vod, series, cats) != null) return
        if (ensuite == null && demandeEnCours.getAndSet(vod) === vod) return
        try {
            executeur.execute {
                try {
                    ensureMarkers(vod, series, cats)
                    ensuite?.invoke()
                } catch (t: Throwable) {
                    journal("Langue : préparation des marqueurs impossible : ${t.javaClass.simpleName}")
                } finally {
                    // compareAndSet clears the pending slot only if a newer request has not
                    // replaced it.
                    if (ensuite == null) demandeEnCours.compareAndSet(vod, null)
                }
            }
        } catch (_: Throwable) {
            if (ensuite == null) demandeEnCours.compareAndSet(vod, null)
        }
    }

    @Volatile var fichierCache: File? = null

    /**
     * Each item gets a fingerprint from kind, id, title and lang, and a cached code is reused when
     * the table knows it. Otherwise markerOf runs and recalcules grows. Fingerprints and codes are
     * stored in vod-then-series order for rewriting the table.
     */
    private fun calculer(vod: List<Item>, series: List<Item>, cats: Map<String, String>): Marqueurs {
        val t0 = System.currentTimeMillis()
        val fichier = fichierCache
        val table = fichier?.let { MarqueursCache.lire(it, empreinteRegle) }
        val total = vod.size + series.size
        val empreintes = LongArray(total)
        val codes = ByteArray(total)
        val vodM = HashMap<String, String>()
        val serM = HashMap<String, String>()
        var rang = 0
        var recalcules = 0
        for ((list, map) in listOf(vod to vodM, series to serM)) for (it in list) {
            val fp = MarqueursCache.empreinte(it.kind, it.id, it.title, it.lang)
            var code = table?.code(fp) ?: -1
            val m: String?
            if (code < 0) {
                m = markerOf(it.title, it.lang)
                code = MarqueursCache.code(m)
                recalcules++
            } else m = MarqueursCache.marqueur(code)
            if (m != null) map[it.id] = m
            empreintes[rang] = fp
            codes[rang] = code.coerceAtLeast(0).toByte()
            rang++
        }
        // Category markers are always recomputed, keyed by the full "KIND:cat" key and then split
        // into VOD and SERIES maps. Other kinds stay only in parCat.
        val catM = cats.mapNotNull { (k, v) -> markerOf(v)?.let { k to it } }.toMap()
        val catVodM = HashMap<String, String>()
        val catSerM = HashMap<String, String>()
        for ((k, v) in catM) when {
            k.startsWith("VOD:") -> catVodM[k.substring(4)] = v
            k.startsWith("SERIES:") -> catSerM[k.substring(7)] = v
        }
        val dureeMs = System.currentTimeMillis() - t0
        // Rewrites the table when any title was recomputed, when no table was read, or when its
        // size differs from the item count.
        val ecriture = if (fichier != null && (recalcules > 0 || table == null || table.taille != total))
            if (MarqueursCache.ecrire(fichier, empreinteRegle,
                    MarqueursCache.table(empreintes, codes, total))) ", cache écrit" else ", cache non écrit"
        else ""
        calculsTable.incrementAndGet()
        dernierDelta = recalcules
        dernierFilCalcul = Thread.currentThread().name
        journal("Langue : marqueurs de $total titres en ${dureeMs} ms " +
            "($recalcules recalculés, ${total - recalcules} repris du cache$ecriture)")
        return Marqueurs(vod, series, cats, vodM, serM, catVodM, catSerM, catM)
    }

    private class Marqueurs(
        val vod: List<Item>, val series: List<Item>, val cats: Map<String, String>,
        val parVod: Map<String, String>, val parSerie: Map<String, String>,
        val catVod: Map<String, String>, val catSerie: Map<String, String>,
        val parCat: Map<String, String>
    )

    /**
     * VOD and series items try the title first, then the label under "VOD:cat" or "SERIES:cat".
     * Other kinds use only their category label, which is checked without a language label.
     */
    internal fun markerUn(it: Item, cats: Map<String, String>): String? = when (it.kind) {
        Kind.VOD, Kind.SERIES -> markerOf(it.title, it.lang)
            ?: it.cat?.let { c -> cats["${it.kind.name}:$c"] }?.let { markerOf(it) }
        else -> cats["${it.kind.name}:${it.cat}"]?.let { markerOf(it) }
    }

    private fun signalerFilPrincipal(ou: String, nanos: Long) {
        val n = replisFilPrincipal.incrementAndGet()
        nanosRepli += nanos
        if (nanosRepli > SEUIL_ANOMALIE_NS && dejaSignale.compareAndSet(false, true)) {
            try { anomalieFilPrincipal("$ou ($n titres, ${nanosRepli / 1_000_000} ms)") }
            catch (_: Throwable) {}
        }
    }

    private val singletons = ConcurrentHashMap<String, Set<String>>()
    /**
     * Returns one shared set per label, so repeated calls do not allocate new sets.
     */
    private fun seul(l: String): Set<String> = singletons[l] ?: setOf(l).also { singletons[l] = it }

    /**
     * Returns a singleton set: the marker if one is found, otherwise the effective language with
     * QFR and QC folded to FR. It returns null when neither exists.
     */
    fun declaredOf(it: Item, vod: List<Item>, series: List<Item>, cats: Map<String, String>): Set<String>? {
        val m = prete(vod, series, cats) ?: if (surFilPrincipal()) null else ensureMarkers(vod, series, cats)
        // Sur le fil principal sans marqueurs prêts : calcul unitaire, table préparée en fond
        val declared = if (m == null) {
            preparerEnFond(vod, series, cats)
            val t0 = System.nanoTime()
            val d = markerUn(it, cats)
            signalerFilPrincipal("declaredOf", System.nanoTime() - t0)
            d
        } else when (it.kind) {
            Kind.VOD -> m.parVod[it.id] ?: m.catVod[it.cat]
            Kind.SERIES -> m.parSerie[it.id] ?: m.catSerie[it.cat]
            else -> m.parCat["${it.kind.name}:${it.cat}"]
        }
        if (declared != null) return seul(declared)
        return effLang(it, cats)?.let { seul(canon(it)) }
    }

    private fun canon(l: String): String = when (l) { "QFR", "QC" -> "FR"; else -> l }
}
