package fr.alvonor.montv

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

/**
 * Catalogue de toutes les sources de Store.sources (Xtream Codes player_api.php ou liste M3U).
 * Les identifiants et catégories de la source n portent le préfixe « s<n>~ » (SyncCles), aucun
 * pour la première. L'instantané disque et le cache HTTP vivent dans cacheDir.
 */
object Catalog {

    private const val TAG = "MonTVDiag"
    private const val FORMAT = 6
    /** Âge au-delà duquel un instantané servi est suivi d'une mise à jour réseau. */
    private const val PERIME_MS = 6 * 3_600_000L
    /** Validité du cache HTTP des listes d'une source. */
    private const val LISTE_MS = 5 * 3_600_000L
    /** Validité du cache HTTP des épisodes d'une série. */
    private const val EPISODES_MS = 6 * 3_600_000L

    @Volatile var live: List<Item> = emptyList()
        private set
    @Volatile var vod: List<Item> = emptyList()
        private set
    @Volatile var series: List<Item> = emptyList()
        private set
    /** Noms des catégories, par « TYPE:id ». */
    @Volatile var cats: Map<String, String> = emptyMap()
        private set
    @Volatile var ready = false

    /** Règle de langue à recalculer en fond (LangRefresh) : liste des films et langue demandée. */
    @Volatile var gardeDemande: Pair<List<Item>, String>? = null
    /** Liste en cours de regroupement (RegroupRun). */
    @Volatile var regroupementDemande: List<Item>? = null

    /** Un libellé de tête de chaîne est-il une zone connue ? */
    val knownLabel: (String) -> Boolean = KnownGeoLabel

    /** Une demande de chargement ; [done] reçoit vrai si un catalogue est en place. */
    class Demande(
        val prefLangue: String?,
        val force: Boolean,
        val refreshed: (() -> Unit)?,
        val done: (Boolean) -> Unit,
        val quand: Long = System.currentTimeMillis(),
    )

    @Volatile private var appCtx: Context? = null
    private val ui = Handler(Looper.getMainLooper())
    private val chargements = UnSeulChargement<Demande>()
    private val generation = GenerationCatalogue()
    @Volatile private var fetchedAt = 0L
    @Volatile private var fetchedHeader = ""
    private val noms = Internes(4096)
    /** Catégories reçues par chaque source pendant un chargement, par rang. */
    private val catsRecues = ConcurrentHashMap<Int, Map<String, String>>()
    /** Un chargement réseau à la fois : tous vident et remplissent [catsRecues] et [echecs]. */
    private val reseau = Any()
    private val fond: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "catalogue-fond").apply { isDaemon = true; priority = Thread.MIN_PRIORITY }
    }

    @JvmName("poserPret")
    fun setReady(v: Boolean) { synchronized(this) { ready = v } }

    // ---------------------------------------------------------------- chargement

    /**
     * Charge le catalogue : instantané disque s'il correspond aux sources, sinon réseau. Une
     * demande pour les mêmes sources pendant un chargement attend sa fin ([UnSeulChargement]).
     * [refreshed] est appelé si une mise à jour réseau remplace ensuite l'instantané servi.
     */
    fun load(ctx: Context, prefLangue: String?, force: Boolean = false,
             refreshed: (() -> Unit)? = null, done: (Boolean) -> Unit) {
        val app = ctx.applicationContext ?: ctx
        appCtx = app
        val d = Demande(prefLangue, force, refreshed, done)
        if (!chargements.demander(header(Store.sources(app)), force, d)) return
        Thread { charger(app, d) }.start()
    }

    private fun charger(app: Context, d: Demande) {
        val servis = Ref.ObjectRef<List<Demande>>()
        servis.element = listOf(d)
        var ok = false
        var rafraichir = false
        try {
            val cfgs = Store.sources(app)
            val h = header(cfgs)
            ok = when {
                cfgs.isEmpty() -> { remplacer(app, emptyMap(), emptyList(), emptyList(), emptyList(), d.prefLangue); fetchedHeader = h; true }
                // Déjà revalidé depuis l'arrivée de la demande, pour les mêmes sources.
                !d.force && ready && FetchRegles.saute(fetchedAt, d.quand, fetchedHeader, h) -> true
                !d.force && lireInstantane(app, cfgs, h, d.prefLangue) -> {
                    rafraichir = System.currentTimeMillis() - fetchedAt > PERIME_MS
                    true
                }
                else -> chargerReseau(app, cfgs, h, d.force, d.prefLangue)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Catalogue : chargement en échec", e)
        } finally {
            servis.element = chargements.terminer(d)
            val fin = ok
            ui.post { servis.element.forEach { try { it.done(fin) } catch (e: Exception) { Log.w(TAG, "Catalogue : rappel en échec", e) } } }
        }
        if (!rafraichir) return
        try {
            val cfgs = Store.sources(app)
            if (chargerReseau(app, cfgs, header(cfgs), false, d.prefLangue)) ui.post { CatalogLoadRefresh(servis)() }
        } catch (e: Exception) {
            Log.w(TAG, "Catalogue : mise à jour en échec", e)
        }
    }

    /** Mise à jour de fond (RefreshJob) : relit toutes les sources sur le réseau. */
    fun refreshBackground(ctx: Context) {
        val app = ctx.applicationContext ?: ctx
        appCtx = app
        val cfgs = Store.sources(app)
        if (cfgs.isEmpty()) return
        val h = header(cfgs)
        val d = Demande(null, false, null, { })
        // Un chargement des mêmes sources est déjà en cours : il suffit.
        if (!chargements.demander(h, false, d)) return
        try {
            chargerReseau(app, cfgs, h, true, null)
        } catch (e: Exception) {
            Log.w(TAG, "Catalogue : mise à jour de fond en échec", e)
        } finally {
            val servis = chargements.terminer(d)
            ui.post { servis.forEach { it.done(ready) } }
        }
    }

    /** Charge toutes les sources en parallèle (un [CatalogJob] par source), après le chargement réseau en cours. */
    private fun chargerReseau(app: Context, cfgs: List<Cfg>, h: String, forcer: Boolean, prefLangue: String?): Boolean {
        synchronized(reseau) {
            val debut = generation.debut()
            val t0 = System.currentTimeMillis()
            val avant = live + vod + series
            val queue = ConcurrentLinkedQueue<List<Item>>()
            catsRecues.clear()
            echecs.clear()
            val pool = Executors.newFixedThreadPool(minOf(cfgs.size, 3))
            // Une source changée depuis le dernier chargement ne garde rien de l'ancienne.
            val avantH = fetchedHeader.split("\n")
            cfgs.forEachIndexed { n, cfg ->
                val siens = if (avantH.getOrNull(n) != ConfigHeader(cfg).toString()) emptyList()
                    else avant.filter { SyncCles.rang(it.id) == n }
                val precedents = avant.filter { SyncCles.rang(it.id) < n }
                pool.execute(CatalogJob(cfg, siens, n, if (forcer) null else File(app.cacheDir, "liste$n"), precedents, queue))
            }
            pool.shutdown()
            pool.awaitTermination(10, TimeUnit.MINUTES)
            val tous = ArrayList<Item>()
            queue.forEach { tous.addAll(it) }
            if (echecs.size == cfgs.size && tous.isEmpty()) return false
            val c = LinkedHashMap<String, String>()
            for (n in cfgs.indices) catsRecues[n]?.let { c.putAll(it) }
            // Les chaînes gardent l'ordre de leur liste, liste par liste ; films et séries du plus récent au plus ancien.
            val l = tous.filter { it.kind == Kind.LIVE }.sortedBy { SyncCles.rang(it.id) }
            val v = tous.filter { it.kind == Kind.VOD }.sortedWith(CatalogRemplacerSort<Item>())
            val s = tous.filter { it.kind == Kind.SERIES }.sortedWith(CatalogRemplacerSort<Item>())
            // Un autre catalogue a été posé pendant le chargement : le plus récent reste.
            if (!generation.inchangee(debut)) return true
            remplacer(app, c, l, v, s, prefLangue)
            if (echecs.isEmpty()) { fetchedAt = System.currentTimeMillis(); fetchedHeader = h }
            ecrireInstantane(app, cfgs)
            Log.i(TAG, "Catalogue : ${l.size} chaînes, ${v.size} films, ${s.size} séries de ${cfgs.size} liste(s) " +
                "(${echecs.size} en échec) en ${System.currentTimeMillis() - t0} ms")
            return true
        }
    }

    /** Sources en échec au dernier chargement, par rang. */
    private val echecs = ConcurrentHashMap<Int, Exception>()

    /**
     * Charge la source de rang [count] et dépose ses titres dans [queue]. En cas d'échec, ses
     * titres précédents [items] et leurs catégories restent. Les titres M3U dont l'URL est déjà
     * donnée par une liste précédente ([others]) sont écartés. [file] nomme le cache HTTP de la
     * source ; null force le téléchargement.
     */
    fun runCatalogJob(cfg: Cfg, items: List<Item>, count: Int, file: File?, others: List<Item>,
                      queue: ConcurrentLinkedQueue<List<Item>>) {
        val app = appCtx ?: return
        try {
            val c = LinkedHashMap<String, String>()
            val recus = if (cfg.mode == "xtream") xtream(app, cfg, count, file, c) else m3u(app, cfg, count, file, c)
            val urls = others.mapNotNullTo(HashSet()) { it.url }
            catsRecues[count] = c
            queue.add(if (urls.isEmpty()) recus else recus.filter { it.url == null || it.url !in urls })
        } catch (e: Exception) {
            Log.w(TAG, "Catalogue : liste $count en échec (${e.message})")
            echecs[count] = e
            catsRecues[count] = if (items.isEmpty()) emptyMap() else cats.filterKeys { SyncCles.rang(it.substringAfter(':')) == count }
            queue.add(items)
        }
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /** Adresse de base d'un serveur Xtream, schéma compris, sans barre finale. */
    private fun base(cfg: Cfg): String = cfg.server.trim().trimEnd('/')
        .let { if (it.startsWith("http")) it else "http://$it" }

    private fun api(cfg: Cfg) = base(cfg) + "/player_api.php?username=" + enc(cfg.user) + "&password=" + enc(cfg.pass)

    private fun xtream(app: Context, cfg: Cfg, n: Int, file: File?, c: LinkedHashMap<String, String>): List<Item> {
        val api = api(cfg)
        val nom = file?.name ?: "liste$n"
        val age = if (file == null) 0L else LISTE_MS
        fun get(action: String) = http(app, "$api&action=$action", "${nom}_$action.json", age)
        // Vérification du compte : un identifiant refusé n'est jamais gardé en cache.
        val compteNom = "${nom}_compte.json"
        val compte = try { JSONObject(http(app, api, compteNom, age)) } catch (e: Exception) { null }
        val ui = compte?.optJSONObject("user_info")
        if (ui == null || ui.optInt("auth", 0) != 1) {
            File(app.cacheDir, compteNom).delete()
            throw IOException("compte refusé")
        }
        val p = SyncCles.prefixe(n)
        val out = ArrayList<Item>()
        val internes = Internes()
        for ((kind, cat, flux) in listOf(
            Triple(Kind.LIVE, "get_live_categories", "get_live_streams"),
            Triple(Kind.VOD, "get_vod_categories", "get_vod_streams"),
            Triple(Kind.SERIES, "get_series_categories", "get_series"))) {
            val ca = JSONArray(get(cat))
            for (i in 0 until ca.length()) {
                val o = ca.optJSONObject(i) ?: continue
                val id = o.optString("category_id")
                if (id.isNotEmpty()) c["${kind.name}:$p$id"] = shared(o.optString("category_name")) ?: ""
            }
            val fa = JSONArray(get(flux))
            for (i in 0 until fa.length()) {
                val o = fa.optJSONObject(i) ?: continue
                val id = o.optString(if (kind == Kind.SERIES) "series_id" else "stream_id")
                if (id.isEmpty()) continue
                val (s, t) = if (kind == Kind.LIVE) Labels.splitLive(o.optString("name"), knownLabel) else Labels.splitVod(o.optString("name"))
                val affiche = o.optString(if (kind == Kind.SERIES) "cover" else "stream_icon").takeIf { it.isNotEmpty() && it != "null" }
                val ext = when (kind) {
                    Kind.LIVE -> o.optString("epg_channel_id")
                    Kind.VOD -> o.optString("container_extension")
                    else -> ""
                }.takeIf { it.isNotEmpty() && it != "null" }
                val ajout = o.optString(if (kind == Kind.SERIES) "last_modified" else "added").toLongOrNull() ?: 0L
                out.add(Item(p + id, internes.s(t), affiche, kind,
                    SyncCles.catVersLocal(o.optString("category_id"), n)?.let { shared(it) }, ext?.let { shared(it) }, null,
                    rating = o.optString("rating").toDoubleOrNull() ?: 0.0, added = ajout, lang = shared(s)))
            }
        }
        return out
    }

    private fun m3u(app: Context, cfg: Cfg, n: Int, file: File?, c: LinkedHashMap<String, String>): List<Item> {
        val texte = http(app, cfg.m3u.trim(), "${file?.name ?: "liste$n"}.m3u", if (file == null) 0L else LISTE_MS)
        val groupes = LinkedHashMap<String, String>()
        val l = ArrayList<Item>(); val v = ArrayList<Item>()
        if (M3uAnalyse.analyser(texte.lineSequence(), AttrLookup, PisteHandler(groupes, Internes(), l, v))) {
            File(app.cacheDir, "${file?.name ?: "liste$n"}.m3u").delete()
            throw IOException("pas une liste M3U")
        }
        val p = SyncCles.prefixe(n)
        for ((k, nom) in groupes) c[k.substringBefore(':') + ":" + p + k.substringAfter(':')] = nom
        if (n <= 0) return l + v
        return (l + v).map { it.copy(id = p + it.id, cat = it.cat?.let { x -> shared(p + x) }) }
    }

    /** Valeur de l'attribut k="…" d'une ligne #EXTINF. */
    fun attr(l: String, k: String): String? {
        val i = l.indexOf("$k=\"")
        if (i < 0) return null
        val debut = i + k.length + 2
        val fin = l.indexOf('"', debut)
        return if (fin < 0) null else l.substring(debut, fin)
    }

    /** Une seule instance par valeur de texte répétée (catégories, langues). */
    fun shared(s: String?): String? = s?.let { synchronized(noms) { noms.s(it) } }

    /** En-tête des sources : l'instantané n'est relu que pour les mêmes sources. */
    fun header(cfg: List<Cfg>): String = cfg.joinToString("\n", transform = ConfigHeader)

    /**
     * Texte d'une adresse, gardé dans cacheDir sous [name] : la copie de moins de [maxAgeMs] sert
     * sans réseau ; en cas d'échec réseau, une copie plus ancienne sert encore.
     */
    fun http(ctx: Context, url: String, name: String, maxAgeMs: Long): String {
        val f = File(ctx.cacheDir, name)
        if (f.isFile && System.currentTimeMillis() - f.lastModified() < maxAgeMs) return f.readText()
        try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 15000
            conn.readTimeout = 60000
            conn.instanceFollowRedirects = true
            try {
                val code = conn.responseCode
                if (code !in 200..299) throw IOException("HTTP $code")
                val texte = conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
                val tmp = File(ctx.cacheDir, "$name.tmp")
                tmp.writeText(texte)
                if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
                return texte
            } finally {
                conn.disconnect()
            }
        } catch (e: IOException) {
            if (f.isFile) return f.readText()
            throw e
        }
    }

    // ---------------------------------------------------------------- instantané

    private fun fichier(c: Context) = File(c.cacheDir, "catalogue$FORMAT.bin")

    private fun ecrireInstantane(c: Context, cfgs: List<Cfg>) {
        val f = fichier(c)
        if (!InstantaneFichier.ecrire(f, File(c.cacheDir, "catalogue$FORMAT.tmp"), CatalogSnapshotWriter(cfgs)))
            Log.w(TAG, "Catalogue : instantané non écrit")
    }

    private fun lireInstantane(app: Context, cfgs: List<Cfg>, h: String, prefLangue: String?): Boolean {
        val f = fichier(app)
        if (!f.isFile || !InstantaneFichier.finValide(f)) return false
        val len = f.length()
        try {
            DataInputStream(BufferedInputStream(FileInputStream(f), 64 * 1024)).use { i ->
                if (i.readInt() != FORMAT || i.readUTF() != h) return false
                val nc = i.readInt()
                if (!InstantaneFichier.tailleOk(nc, len, InstantaneFichier.OCTETS_MIN_PAR_CATEGORIE)) return false
                val c = LinkedHashMap<String, String>(nc * 4 / 3 + 1)
                repeat(nc) { val k = i.readUTF(); c[k] = i.readUTF() }
                val listes = ArrayList<List<Item>>(3)
                for (kind in listOf(Kind.LIVE, Kind.VOD, Kind.SERIES)) {
                    val n = i.readInt()
                    if (!InstantaneFichier.tailleOk(n, len, InstantaneFichier.OCTETS_MIN_PAR_TITRE)) return false
                    val l = ArrayList<Item>(n)
                    repeat(n) {
                        val id = i.readUTF(); val titre = i.readUTF(); val affiche = i.readUTF()
                        val cat = i.readUTF(); val ext = i.readUTF(); val url = i.readUTF(); val lang = i.readUTF()
                        val note = i.readFloat().toDouble(); val ajout = i.readLong()
                        l.add(Item(id, titre, affiche.ifEmpty { null }, kind, shared(cat.ifEmpty { null }),
                            ext.ifEmpty { null }, url.ifEmpty { null }, rating = note, added = ajout,
                            lang = shared(lang.ifEmpty { null })))
                    }
                    listes.add(l)
                }
                remplacer(app, c, listes[0], listes[1], listes[2], prefLangue)
                fetchedAt = f.lastModified(); fetchedHeader = h
                return true
            }
        } catch (e: Exception) {
            Log.w(TAG, "Catalogue : instantané illisible", e)
            return false
        }
    }

    /** Pose un nouveau catalogue, puis prépare en fond ce qui en dérive. */
    private fun remplacer(app: Context, c: Map<String, String>, l: List<Item>, v: List<Item>, s: List<Item>, prefLangue: String?) {
        synchronized(this) {
            cats = c; live = l; vod = v; series = s
            generation.remplace()
            ready = true
        }
        val pose = v to (prefLangue ?: "")
        gardeDemande = pose
        fond.execute { LangRefresh(app, pose)() }
        for (t in listOf(PrechaufferLangAdult(app), PrechaufferLangDecl, PrechaufferGroupedVod, PrechaufferGroupOf,
                PrechaufferGroupedSeries, PrechaufferRegions, PrechaufferVocabulary(app), PrechaufferCastIndex(app),
                PrechaufferPortrait(app)))
            fond.execute { try { t() } catch (e: Throwable) { Log.w(TAG, "Catalogue : préchauffage en échec", e) } }
    }

    /** Libère ce qui se recalcule (règles, groupes) ; [groupes] libère aussi les regroupements. Vrai si quelque chose est rendu. */
    fun libererDerives(groupes: Boolean): Boolean {
        var rendu = regle != null || adultes != null || posters != null
        regle = null; adultes = null; posters = null
        if (groupes) {
            if (gVod != null || gSeries != null) rendu = true
            gVod = null; gSeries = null
        }
        return rendu
    }

    // ---------------------------------------------------------------- regroupement des versions

    private class Groupes(val src: List<Item>, val res: List<Item>, val index: HashMap<String, Item>)
    @Volatile private var gVod: Groupes? = null
    @Volatile private var gSeries: Groupes? = null
    private val verrouVod = Object()
    private val verrouSeries = Object()

    /** Regroupe les versions d'une même fiche ; le représentant est la version de meilleur niveau de langue. */
    fun group(s: List<Item>): List<Item> {
        val app = appCtx
        val niveau = app?.let { LevelOf(langRule(it)) }
        return AccueilCalcul.grouper(s, niveau?.let { lv -> { i: Item -> lv(i) ?: 0 } })
    }

    private fun groupes(films: Boolean): Groupes {
        val src = if (films) vod else series
        (if (films) gVod else gSeries)?.let { if (it.src === src) return it }
        val verrou = if (films) verrouVod else verrouSeries
        synchronized(verrou) {
            (if (films) gVod else gSeries)?.let { if (it.src === src) return it }
            val res = group(src)
            val g = Groupes(src, res, AccueilCalcul.indexVersions(res))
            if (films) gVod = g else gSeries = g
            verrou.notifyAll()
            return g
        }
    }

    fun groupedVod(): List<Item> = groupes(true).res
    fun groupedSeries(): List<Item> = groupes(false).res

    /** Le représentant multi-versions d'un film, d'après l'id de l'une de ses versions. */
    fun groupOf(id: String): Item? = groupes(true).index[id]
    fun groupOfSeries(id: String): Item? = groupes(false).index[id]

    /** Vrai si les versions des films du catalogue courant sont regroupées. */
    fun versionsPretes(): Boolean = gVod?.src === vod

    /** Attend au plus [ms] le regroupement des films, lancé en fond s'il ne l'est pas. */
    fun attendreVersions(ms: Long) {
        if (versionsPretes()) return
        val src = vod
        if (regroupementDemande !== src) {
            regroupementDemande = src
            Thread({ RegroupRun(true, src)() }, "catalogue-versions").start()
        }
        val fin = System.currentTimeMillis() + ms
        synchronized(verrouVod) {
            while (!versionsPretes()) {
                val reste = fin - System.currentTimeMillis()
                if (reste <= 0) return
                verrouVod.wait(reste)
            }
        }
    }

    // ---------------------------------------------------------------- par titre

    /** Adresse de lecture : celle de la liste M3U, sinon l'adresse Xtream de la source du titre. */
    fun streamUrl(ctx: Context, item: Item): String {
        item.url?.let { return it }
        val cfg = Store.sources(ctx).getOrNull(SyncCles.rang(item.id)) ?: return ""
        if (cfg.mode != "xtream") return ""
        val id = SyncCles.brut(item.id)
        return when (item.kind) {
            Kind.LIVE -> "${base(cfg)}/live/${cfg.user}/${cfg.pass}/$id.ts"
            Kind.VOD -> "${base(cfg)}/movie/${cfg.user}/${cfg.pass}/$id.${item.ext ?: "mp4"}"
            Kind.SERIES -> "${base(cfg)}/series/${cfg.user}/${cfg.pass}/$id.${item.ext ?: "mp4"}"
            else -> ""
        }
    }

    @Volatile private var posters: Triple<List<Item>, List<Item>, PostersParId>? = null

    private fun posterDe(kind: Kind, id: String): String? {
        val v = vod; val s = series
        val p = posters?.takeIf { it.first === v && it.second === s }?.third
            ?: PostersParId(v, s).also { posters = Triple(v, s, it) }
        return p.de(kind, id)
    }

    /** Épisodes d'une série Xtream (get_series_info), par saison puis numéro. */
    fun episodes(ctx: Context, seriesId: String): List<Episode> {
        val cfg = Store.sources(ctx).getOrNull(SyncCles.rang(seriesId)) ?: return emptyList()
        if (cfg.mode != "xtream") return emptyList()
        val brut = SyncCles.brut(seriesId)
        val o = JSONObject(http(ctx, api(cfg) + "&action=get_series_info&series_id=" + enc(brut),
            "series_${seriesId.replace('~', '_')}.json", EPISODES_MS))
        val saisons = o.optJSONObject("episodes") ?: return emptyList()
        val affiche = posterDe(Kind.SERIES, seriesId)
        val out = ArrayList<Episode>()
        for (k in saisons.keys()) {
            val a = saisons.optJSONArray(k) ?: continue
            for (i in 0 until a.length()) {
                val e = a.optJSONObject(i) ?: continue
                val id = e.optString("id")
                if (id.isEmpty()) continue
                val info = e.optJSONObject("info")
                val saison = e.optString("season").toIntOrNull() ?: k.toIntOrNull() ?: 0
                val num = e.optString("episode_num").toIntOrNull() ?: (i + 1)
                out.add(Episode(saison, num, e.optString("title"),
                    "${base(cfg)}/series/${cfg.user}/${cfg.pass}/$id.${e.optString("container_extension").ifEmpty { "mp4" }}",
                    info?.optString("movie_image")?.takeIf { it.isNotEmpty() && it != "null" } ?: affiche,
                    (info?.optString("duration_secs")?.toLongOrNull() ?: 0L) * 1000L))
            }
        }
        return out.sortedWith(compareBy(EpisodeSeason, EpisodeNum))
    }

    /** Libellé d'une version : sa langue, puis sa marque de langue ou de qualité. */
    fun versionLabel(ctx: Context, it: Item): String = libelle(it) { l -> langName(ctx, l) }

    fun versionLabel(it: Item): String = libelle(it) { l -> Geo.vodName(l) }

    private fun libelle(it: Item, nom: (String) -> String): String {
        val l = it.lang ?: effLang(it)
        val marque = LangDecl.markerOf(it.title, l)
        val parts = listOfNotNull(l?.let(nom), marque?.takeIf { m -> l == null || m != Geo.vodFamily(l) })
        return parts.joinToString(" · ").ifEmpty { displayTitle(it.title) }
    }

    fun langName(c: Context, code: String): String = Geo.vodName(c, code)

    fun norm(t: String): String = AccueilCalcul.norm(t)
    fun normNoYear(t: String): String = AccueilCalcul.normNoYear(t)

    private val crochets = Rx("""\[[^\]]*\]|\{[^\}]*\}""")
    private val blancs = Rx("""\s+""")

    /** Titre à afficher : sans les mentions entre crochets ou accolades. */
    fun displayTitle(t: String): String =
        blancs.replace(crochets.replace(t, " "), " ").trim().ifEmpty { t.trim() }

    fun catName(kind: Kind, id: String?): String = cats["${kind.name}:${id ?: ""}"] ?: ""

    @Volatile private var effective: EffectiveLang? = null

    fun effLang(it: Item): String? {
        val c = cats
        val e = effective?.takeIf { it.c === c } ?: EffectiveLang(c).also { effective = it }
        return e(it)
    }

    /** Numéro de la liste d'un titre, à partir de 1. */
    fun numeroListe(id: String): Int = SyncCles.rang(id) + 1

    // ---------------------------------------------------------------- ce qu'on montre

    private class Regle(val v: List<Item>, val s: List<Item>, val c: Map<String, String>, val cle: Set<String>, val r: LangRule)
    @Volatile private var regle: Regle? = null

    /** Règle de langue des langues choisies (Store.langs), pour le catalogue courant. */
    fun langRule(c: Context): LangRule {
        val v = vod; val s = series; val ct = cats
        val langs = Store.langs(c)
        regle?.let { if (it.v === v && it.s === s && it.c === ct && it.cle == langs) return it.r }
        val r = LangRule(langs - "VOST", "VOST" in langs, "XXX" in langs, VerifiedLangs,
            DeclaredLangs(v, s, ct), EffectiveLang(ct), AdultCheck)
        regle = Regle(v, s, ct, langs, r)
        return r
    }

    @Volatile private var adultes: Pair<Map<String, String>, Set<String>>? = null

    /** Catégories adultes (« TYPE:id ») du catalogue courant, d'après leur nom. */
    fun ensureAdult(): Set<String> {
        val c = cats
        adultes?.let { if (it.first === c) return it.second }
        val s = HashSet<String>()
        for ((k, nom) in c) if (LiveTable.adultRe.containsMatchIn(nom)) s.add(k)
        adultes = c to s
        return s
    }

    fun isAdult(i: Item): Boolean = i.lang == "XXX" || "${i.kind.name}:${i.cat}" in ensureAdult()

    /** Accès adultes ouvert : code défini, session déverrouillée, pas de profil enfant. */
    fun adultOk(c: Context): Boolean = !Profils.enfantActif(c) && Store.pin(c).isNotEmpty() && Store.unlocked(c)

    /** Titres verrouillés : adultes et catégories verrouillées à la main (« locked »). */
    fun lockPredicate(c: Context): (Item) -> Boolean {
        val parType = HashMap<Kind, HashSet<String>>()
        for (k in Store.p(c).getStringSet("locked", null).orEmpty() + ensureAdult()) {
            val kind = Kind.values().firstOrNull { it.name == k.substringBefore(':') } ?: continue
            parType.getOrPut(kind) { HashSet() }.add(k.substringAfter(':'))
        }
        return CatalogLockPredicate(parType)
    }

    fun isProtected(c: Context, it: Item): Boolean = !adultOk(c) && lockPredicate(c)(it)

    /** Un film ou une série tel qu'on le montre (catégories cachées, langue, verrou enfant), ou null. */
    fun visibleUn(c: Context): (Item) -> Item? {
        val rule = langRule(c)
        val f = AccueilCalcul.FiltreTitres(AccueilCalcul.FiltreTitres.parType(Store.hidden(c)),
            AccueilCalcul.FiltreTitres.parType(Store.shown(c)), { rule.select(it) }, AdultFilter)
        return CatalogVisibleUn(f, verrouEnfant(c))
    }

    /** Un profil enfant ne voit pas du tout les titres verrouillés ; les autres les voient voilés. */
    private fun verrouEnfant(c: Context): (Item) -> Boolean =
        if (Profils.enfantActif(c)) lockPredicate(c) else { _ -> false }

    fun visible(c: Context, src: List<Item>): List<Item> {
        val un = visibleUn(c)
        val lock = verrouEnfant(c)
        val direct = AccueilCalcul.FiltreTitres(AccueilCalcul.FiltreTitres.parType(Store.hidden(c)),
            AccueilCalcul.FiltreTitres.parType(Store.shown(c)), { it }, null)
        return src.mapNotNull { if (it.kind == Kind.LIVE) direct.titre(it)?.takeIf { i -> !lock(i) } else un(it) }
    }

    /** Empreinte des réglages qui changent ce qu'on montre. */
    fun maskStamp(c: Context): String = listOf(Store.hidden(c).hashCode(), Store.shown(c).hashCode(),
        Store.langs(c).hashCode(), Store.p(c).getStringSet("locked", null).orEmpty().hashCode(),
        if (Profils.enfantActif(c)) 1 else 0).joinToString("/")

    /** Déjà vu : film fini à 90 % dans l'historique, ou noté dans Seen. */
    fun seenCheck(c: Context): (Item) -> Boolean {
        Seen.load(c)
        val keys = java.util.HashSet<String>(); val titles = java.util.HashSet<String>()
        for (h in Store.history(c)) {
            if (h.kind != Kind.VOD || h.dur <= 0 || h.pos < h.dur * 9 / 10) continue
            keys.add(h.key); titles.add(h.kind.name + ":" + norm(h.title))
        }
        return CatalogSeenCheck(keys, titles)
    }

    /** Déjà dans les listes de goûts (j'aime, je n'aime pas), par id ou par titre. */
    fun listedCheck(c: Context): (Item) -> Boolean {
        val l = HashSet<String>().apply { addAll(Store.likes(c)); addAll(Store.dislikes(c)) }
        return if (l.isEmpty()) NeverListed else ListedMatch(l, l)
    }
}
