package fr.alvonor.montv

import android.app.Activity
import android.content.Context
import java.text.Normalizer
import java.util.Locale

/**
 * Logique des chaînes en direct : regroupement des versions d'une même chaîne (qualités, copies de
 * secours), vérification du pays annoncé, ordre et masquage, numéros de chaîne, apprentissage à partir
 * des sondes, et le menu « Chaînes ».
 */
object Channels {

    /** Un groupe de versions à ranger : clé du groupe et rang d'origine dans la liste. */
    class Quad(val k: String, val rank: Int, val item: Item, val verdict: Int)

    // Marques de qualité, de la meilleure à la moindre ; la valeur sert au tri des versions.
    private val QUALITES = linkedMapOf("8K" to 5, "4K" to 4, "UHD" to 4, "2160P" to 4, "FHD" to 3, "1080P" to 3,
        "1080" to 3, "HD" to 2, "720P" to 2, "720" to 2, "HEVC" to 2, "H265" to 2, "SD" to 1, "576P" to 1, "480P" to 1, "LQ" to 0)

    private val NON_ALNUM = Regex("[^a-z0-9+]+")
    private val NUMERO_TETE = Regex("^\\s*(\\d{1,4})\\s*[-.|:)]\\s*\\S")
    private val NUMERO_QUEUE = Regex("[(\\[]\\s*(\\d{1,4})\\s*[)\\]]\\s*$")

    // Mots si fréquents dans les titres de la liste qu'ils ne distinguent aucune chaîne (appris).
    @Volatile private var vocabulaire: Set<String> = emptySet()
    @Volatile private var empreinte = 0

    // Fiabilité par marque de qualité, apprise des sondes : part de résultats OK.
    @Volatile private var fiabilite: Map<String, Double> = emptyMap()

    private val cacheTuiles = NumeroTuileRegles.Cache()

    private fun mots(titre: String): List<String> =
        Normalizer.normalize(titre, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "")
            .lowercase(Locale.ROOT).replace(Regex("[(\\[].*?[)\\]]"), " ")
            .split(NON_ALNUM).filter { it.isNotEmpty() }

    /** Marque de qualité portée par le titre (« FHD », « HD »…), vide sans marque. */
    fun tagOf(title: String): String =
        mots(title).asReversed().map { it.uppercase(Locale.ROOT) }.firstOrNull { it in QUALITES } ?: ""

    /** Rang de qualité du titre : plus grand = meilleur. */
    fun quality(title: String): Int = QUALITES[tagOf(title)] ?: 1

    /** Nom de base de la chaîne, sans marque de qualité ni décor : « TF1 FHD (backup) » → « tf1 ». */
    fun baseKey(title: String): String =
        mots(title).filter { it.uppercase(Locale.ROOT) !in QUALITES }.joinToString(" ")

    // Pays ou groupe de la catégorie d'une chaîne, « » sans table.
    private fun region(i: Item): String = Regions.liveIfReady()?.byCat?.get(i.cat.orEmpty())?.group.orEmpty()

    /** Clé qui réunit les versions d'une même chaîne : région de la catégorie / nom de base. */
    fun groupKey(it: Item): String {
        val base = baseKey(it.title)
        if (base.isEmpty()) return ""
        val r = region(it)
        return if (r.isNotEmpty()) "$r/$base" else base
    }

    /** Verdict de VerifSource pour une chaîne (1 = douteuse), null hors direct ou sans table. */
    fun verdict(it: Item): Int? {
        if (it.kind != Kind.LIVE) return null
        val r = Regions.liveIfReady()?.byCat?.get(it.cat.orEmpty())?.group ?: return null
        return VerifSource.verdict(it.title, it.ext, r)
    }

    /** Chaîne du pays principal (retenu au dernier rangement). */
    fun isNational(it: Item): Boolean = region(it) == paysPrincipal

    @Volatile private var paysPrincipal = ""

    /** Une clé de groupe est officielle quand sa région est un pays. */
    fun cleOfficielle(k: String): Boolean = '/' in k && Geo.isCountry(k.substringBefore('/'))

    /** Note d'une version : qualité, fiabilité de sa marque, dernier résultat de sonde. */
    fun score(ctx: Context, it: Item): Double {
        val sonde = when (Probe.get(ctx, it)?.st) { Probe.St.OK -> 5.0; Probe.St.POOR -> 0.0; Probe.St.DEAD -> -20.0; null -> 1.0 }
        return quality(it.title) * 2.0 + (fiabilite[tagOf(it.title)] ?: 0.5) * 4.0 + sonde
    }

    /** Apprend la fiabilité de chaque marque à partir des comptes OK / instable / en panne. */
    fun learnReliability(agg: HashMap<String, IntArray>) {
        fiabilite = agg.mapValues { (_, n) -> (n[0] + 0.5 * n[1]) / maxOf(1, n[0] + n[1] + n[2]) }
    }

    /** Apprend les mots qui ne distinguent aucune chaîne (présents dans plus d'un titre sur cinq). */
    fun learnVocabulary(app: Context, live: List<Item>) {
        val compte = HashMap<String, Int>()
        for (i in live) for (m in baseKey(i.title).split(' ').toSet()) if (m.length > 1) compte[m] = (compte[m] ?: 0) + 1
        val seuil = maxOf(5, live.size / 5)
        val v = compte.filterValues { it >= seuil }.keys
        if (v != vocabulaire) { vocabulaire = v; empreinte = v.sorted().hashCode() }
        try { numeroter(app, Catalog.visible(app, live)) } catch (_: Exception) {}
    }

    /** Empreinte du vocabulaire appris : change quand les clés de numérotation changent. */
    fun empreinteVocabulaire(): Int = empreinte

    /** Clé stable de numérotation : région / nom de base sans les mots appris, vide hors direct. */
    fun cleNumerotation(c: Context, i: Item): String {
        if (i.kind != Kind.LIVE) return ""
        val v = vocabulaire
        val base = baseKey(i.title).split(' ').filter { it.isNotEmpty() && it !in v }.joinToString(" ")
            .ifEmpty { baseKey(i.title) }
        if (base.isEmpty()) return ""
        val r = region(i)
        return if (r.isNotEmpty()) "$r/$base" else base
    }

    /** Numéro officiel porté par le titre : « 12 - Chaîne », « 12. Chaîne » ou « Chaîne (12) ». */
    fun channelNumber(title: String): Int? =
        (NUMERO_TETE.find(title) ?: NUMERO_QUEUE.find(title))?.groupValues?.get(1)?.toIntOrNull()?.takeIf { it in 1..9999 }

    @Volatile private var debutAuto = 1

    /** Premier numéro de la suite automatique (après le plus grand numéro officiel). */
    fun debutAutoNumeros(): Int = debutAuto

    // Complète la table des numéros du pays principal avec ses chaînes, dans l'ordre rangé.
    private fun numeroter(c: Context, live: List<Item>) {
        val cles = arrangeCles(c, live.filter { region(it) == Regions.mainCountry(c) }, "__ma")
        val candidats = cles.map { (cle, it) -> NumerotationRegles.Candidat(cle, it.title, channelNumber(it.title) ?: 0) }
        debutAuto = NumerotationRegles.debutAuto(candidats.maxOfOrNull { it.officiel } ?: 0)
        Numerotation.completer(c, candidats, debutAuto, cles.map { it.first }.toSet())
    }

    /**
     * Range les chaînes d'un onglet : groupes cachés retirés, chaînes mortes retirées si demandé, versions
     * d'une chaîne réunies sous la meilleure (les autres en [Item.alts]), ordre choisi à la main puis ordre
     * d'origine, chaînes douteuses en dernier.
     */
    fun arrange(ctx: Context, items: List<Item>, tab: String): List<Item> = arrangeCles(ctx, items, tab).map { it.second }

    /** Comme [arrange], avec la clé de numérotation de chaque chaîne. */
    fun arrangeCles(c: Context, items: List<Item>, tab: String): List<Pair<String, Item>> {
        paysPrincipal = Regions.mainCountry(c)
        val caches = Store.chHidden(c).map { it.first }.toSet()
        val mortes = Store.chHideDead(c)
        val groupes = LinkedHashMap<String, MutableList<Item>>()
        for (i in items) {
            if (i.kind != Kind.LIVE) continue
            val k = groupKey(i).ifEmpty { i.id }
            if (k in caches) continue
            groupes.getOrPut(k) { ArrayList() }.add(i)
        }
        VerifSource.rattacher(groupes, CleOfficielleRef(this)::invoke) { it.ext }
        val quads = ArrayList<Quad>()
        for ((k, membres) in groupes) {
            var versions = membres.sortedWith(DescendingScoreComparator(c))
            if (mortes) versions = versions.filter { Probe.get(c, it)?.st != Probe.St.DEAD }
            val tete = versions.firstOrNull() ?: continue
            val rep = if (versions.size > 1) tete.copy(alts = versions) else tete
            quads.add(Quad(k, quads.size, rep, verdict(tete) ?: VerifSource.OK))
        }
        val ordre = HashMap<String, Int>()
        Store.chOrder(c, tab).forEachIndexed { n, k -> ordre.putIfAbsent(k, n) }
        val tri = quads.sortedWith(PosComparator<Quad>(ordre).then(RankComparator()))
        return VerifSource.douteusesEnDernier(tri) { it.verdict }.map { cleNumerotation(c, it.item) to it.item }
    }

    /** Chaînes nationales (pays principal), rangées. */
    fun nationals(a: Context, live: List<Item>): List<Item> {
        val pays = Regions.mainCountry(a)
        return arrange(a, live.filter { region(it) == pays }, pays)
    }

    /** Chaînes d'une catégorie, rangées. */
    fun category(a: Context, live: List<Item>, cat: String): List<Item> = arrange(a, live.filter { it.cat == cat }, cat)

    /** Chaîne au numéro [n] : celle de la table des numéros, sinon celle dont le titre porte ce numéro. */
    fun findByNumber(a: Context, n: Int): Item? {
        val vis = Catalog.visible(a, Catalog.live)
        if (Numerotation.aDesNumeros(a)) return Numerotation.chaineDuNumero(a, n, vis)
        return nationals(a, vis).firstOrNull { channelNumber(it.title) == n }
            ?: arrange(a, vis, "").firstOrNull { channelNumber(it.title) == n }
    }

    // ----- numéros peints sur les tuiles -----

    fun numerosTuilesOn(c: Context): Boolean = Store.prefsVue(c).getBoolean("chNumerosTuiles", true)

    fun setNumerosTuiles(c: Context, v: Boolean) { Store.prefsVue(c).edit().putBoolean("chNumerosTuiles", v).apply() }

    /** Vide le cache des numéros de tuile quand la table, le pays ou le vocabulaire ont changé. */
    fun numerosTuilesSynchroniser(c: Context) {
        cacheTuiles.synchroniser("${Numerotation.version(c)}|${Regions.mainCountry(c)}|$empreinte")
    }

    fun numeroEnCache(it: Item): Int? = cacheTuiles.lire(NumeroTuileRegles.cle(it.title, it.cat))

    fun numeroPourTuile(app: Context, it: Item): Int = cacheTuiles.obtenir(NumeroTuileRegles.cle(it.title, it.cat)) {
        if (Numerotation.aDesNumeros(app)) Numerotation.numeroDe(app, it) else channelNumber(it.title) ?: 0
    }

    // ----- menus -----

    /** Le menu « Chaînes ». */
    fun menu(a: Activity, back: () -> Unit) {
        val pays = Regions.mainCountry(a)
        val e = ArrayList<GtvEntry>()
        e.add(GtvEntry(s(a, R.string.chaines_pays), Geo.name(a, pays), "🌍", MainMenuOpen(a, back)))
        e.add(GtvEntry.toggle(s(a, R.string.chaines_masquer_mortes), s(a, R.string.chaines_masquer_mortes_desc),
            isOn = ChHideDeadGetter(a), onChange = SetHideDead(a)))
        e.add(GtvEntry.toggle(s(a, R.string.chaines_kiosque), s(a, R.string.chaines_kiosque_desc),
            isOn = KioskGetter(a), onChange = SetKiosk(a)))
        e.add(GtvEntry.toggle(s(a, R.string.chaines_numeros_tuiles), null, isOn = NumerosGetter(a), onChange = SetNumeros(a)))
        e.add(GtvEntry.toggle(s(a, R.string.chaines_radios), null, isOn = KindOn1(a), onChange = SetKindOn1(a)))
        e.add(GtvEntry.toggle(s(a, R.string.chaines_boucles), null, isOn = KindOn2(a)) { Regions.setKindOn(a, 2, it) })
        e.add(GtvEntry(s(a, R.string.chaines_test), Probe.summary(a), "📡", ProbeToggle(a) { menu(a, back) }))
        e.add(GtvEntry(s(a, R.string.chaines_masquees, Store.chHidden(a).size), null, "🙈", HiddenMenuOpen(a, back)))
        e.add(GtvEntry(s(a, R.string.chaines_reinit_numeros), null, "🔢", ResetMosaic(a, back)))
        e.add(GtvEntry(s(a, R.string.chaines_reinit_ordre), null, "↕", ClearOrder(a, back)))
        GtvMenu.show(a, s(a, R.string.chaines_titre), null, e, back)
    }

    /** Choix du pays principal. */
    fun mainMenu(a: Activity, back: () -> Unit) {
        val pays = Regions.mainCountry(a)
        val e = Regions.liveTabs(a).map { g ->
            val nom = g.nom(a)
            GtvEntry((if (g.key == pays) "✓ " else "") + nom, null, g.flag, SetCountry(a, g, nom, back))
        }
        GtvMenu.show(a, s(a, R.string.chaines_pays), null, e, ReturnToMenuFromMain(a, back))
    }

    /** Les groupes de chaînes cachés : un clic en réaffiche un. */
    fun hiddenMenu(a: Activity, back: () -> Unit) {
        val e = ArrayList<GtvEntry>()
        val masquees = Store.chHidden(a)
        for ((k, nom) in masquees) e.add(GtvEntry(nom, null, null, RemoveHiddenAndReopen(a, k, back)))
        if (e.isNotEmpty()) e.add(GtvEntry(s(a, R.string.chaines_tout_reafficher), null, null, ClearHiddenAndMenu(a, back)))
        GtvMenu.show(a, s(a, R.string.chaines_masquees, masquees.size), null, e, ReturnToMenu(a, back))
    }
}
