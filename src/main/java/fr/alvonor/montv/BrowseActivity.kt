package fr.alvonor.montv

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Parcours d'une section.
 *
 * Extras : « kind » (nom de [Kind], « FAV », « ACTOR » ou code d'une tuile « Voir plus » ([VoirPlus]),
 * VOD par défaut), « q » (texte cherché), « actor » (nom venu des puces d'acteurs de la fiche).
 *
 * - Direct : onglets pays ([Regions.liveTabs]) précédés de « Ma mosaïque » ([Numerotation.maMosaique]),
 *   grille numérotée des chaînes rangées ([Channels.arrange], [Channels.category]) et aperçu muet de
 *   la chaîne focalisée ([LivePreview]).
 * - Films et séries : onglets de langue ([Regions.vodTabs]), rangées par catégorie (la plus récente en
 *   tête, tuile « Voir plus » en bout de rangée) ou grille d'une catégorie ; choix de catégorie et
 *   recherche (rangées films, séries et chaînes).
 * - Favoris, titres d'un acteur ([CastIndex.find]), listes complètes « Voir plus ».
 * - Catégories verrouillées ou adultes : bouton de déverrouillage ([Parental.adultAccess]).
 */
class BrowseActivity : LbcActivity() {

    /** Un choix du sélecteur de catégorie. */
    class CatChoice(val id: String, val title: String)

    companion object {
        private const val TAG = "MonTVDiag"
        /** Affiches par rangée avant la tuile « Voir plus ». */
        private const val N_RANGEE = 30
        /** Regroupements des versions, page par page, partagés par les écrans. */
        private val pages = GroupesPages()
    }

    /** Ce qu'un calcul donne à poser : des rangées ou une grille, les onglets, les catégories. */
    private class Vue(
        val rows: List<Row>? = null,
        val grille: List<Item>? = null,
        val onglets: List<Tab>? = null,
        val onglet: String? = null,
        val choix: List<CatChoice> = emptyList(),
        val titre: String = "",
        val verrouille: Boolean = false,
        val numerotee: Boolean = false,
    )

    var kind = "VOD"
    var catId: String? = null
    var query = ""
    lateinit var catBtn: TextView
    private var actor: String? = null
    /** Onglet choisi ; null = celui par défaut. */
    private var tab: String? = null
    private var choix: List<CatChoice> = emptyList()
    /** L'onglet courant porte-t-il la numérotation (menu de la mosaïque). */
    private var numerotee = false

    private val ui = Handler(Looper.getMainLooper())
    private lateinit var head: TextView
    private lateinit var unlock: TextView
    private lateinit var vide: TextView
    private lateinit var list: RecyclerView
    private lateinit var tabBox: FrameLayout
    private var tabRow: TabRow? = null
    private var preview: LivePreview? = null
    /** Génération des calculs : un calcul dépassé n'écrase pas un plus récent. */
    private var generation = 0
    /** Signature de ce qui est posé : rien n'est reposé si elle ne change pas. */
    private var signature: String? = null

    /** La nature des titres parcourus (LIVE, VOD, SERIES), null pour les favoris, l'acteur, « Voir plus ». */
    private val itemKind: Kind? get() = Kind.values().firstOrNull { it.name == kind }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        kind = intent.getStringExtra("kind") ?: "VOD"
        query = intent.getStringExtra("q") ?: ""
        actor = intent.getStringExtra("actor")
        val tv = Device.isTv(this)
        fun dp(v: Int) = Ui.dp(this, v)
        val root = FrameLayout(this).apply { setBackgroundColor(0xFF141414.toInt()) }
        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        col.addView(Nav.bar(this, kind))
        // Titre, puis déverrouillage, catégorie et recherche.
        val top = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            clipToPadding = false; clipChildren = false
            setPadding(dp(if (tv) 40 else 12), dp(8), dp(if (tv) 40 else 12), dp(4))
        }
        head = TextView(this).apply { textSize = 24f; setTextColor(Color.WHITE); typeface = Typeface.DEFAULT_BOLD; maxLines = 1 }
        top.addView(head, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        unlock = Ui.button(this, "🔒  ${s(this, R.string.browse_deverrouiller)}", true).apply { visibility = View.GONE }
        unlock.setOnClickListener { Parental.adultAccess(this, OnCreate8Unlock(unlock, this)) }
        top.addView(unlock, LinearLayout.LayoutParams(-2, -2).apply { rightMargin = dp(10) })
        catBtn = Ui.button(this, catDefault(), false).apply { setOnClickListener { pickCategory() } }
        val parCategorie = itemKind == Kind.LIVE || itemKind == Kind.VOD || itemKind == Kind.SERIES
        if (!parCategorie) catBtn.visibility = View.GONE
        top.addView(catBtn, LinearLayout.LayoutParams(-2, -2).apply { rightMargin = dp(10) })
        val cherche = Ui.button(this, "🔍", false).apply {
            contentDescription = s(this@BrowseActivity, R.string.accueil_reg_rechercher)
            setOnClickListener { rechercher() }
            if (!parCategorie) visibility = View.GONE
        }
        top.addView(cherche)
        col.addView(top)
        tabBox = FrameLayout(this)
        col.addView(tabBox, LinearLayout.LayoutParams(-1, -2))
        vide = TextView(this).apply {
            textSize = 16f; setTextColor(0xFFB3B3B3.toInt()); visibility = View.GONE
            setPadding(dp(if (tv) 40 else 12), dp(24), dp(if (tv) 40 else 12), 0)
        }
        col.addView(vide)
        list = RecyclerView(this).apply {
            clipToPadding = false; clipChildren = false
            setPadding(dp(if (tv) 24 else 4), dp(6), dp(if (tv) 24 else 4), dp(40))
            overScrollMode = View.OVER_SCROLL_NEVER
        }
        col.addView(list, LinearLayout.LayoutParams(-1, 0, 1f))
        root.addView(col, FrameLayout.LayoutParams(-1, -1))
        setContentView(root)
        // Aperçu muet des chaînes, posé sur la tuile focalisée.
        preview = LivePreview(this, root)
        if (!Catalog.ready) {
            val r = OnCreate14Refresh(this)
            Catalog.load(this, prefLangue = null, refreshed = r) { _ -> if (!isFinishing && !isDestroyed) r() }
        }
    }

    override fun onResume() {
        super.onResume()
        // Au retour (fiche, lecteur, déverrouillage…), ce qu'on montre peut avoir changé.
        refresh()
    }

    override fun onPause() {
        stopPreview()
        super.onPause()
    }

    override fun onDestroy() {
        preview?.release()
        super.onDestroy()
    }

    // ─── membres appelés par les morceaux ─────────────────────────────────────
    fun catDefault(): String = s(this, R.string.browse_categories)

    fun catLabel(title: String): String = s(this, R.string.browse_categorie, title)

    fun stopPreview() { preview?.stop() }

    fun schedulePreview(item: Item) { preview?.focus(item) }

    /** Recalcule hors du fil principal ce qu'on montre, puis le pose. */
    fun refresh() {
        if (Looper.myLooper() != Looper.getMainLooper()) { ui.post { refresh() }; return }
        if (isFinishing || isDestroyed) return
        stopPreview()
        val gen = ++generation
        val k = kind; val t = tab; val cat = catId; val q = query
        Thread {
            // Sans catalogue, les rangées gardées sur le disque d'abord.
            if (!Catalog.ready) {
                val disque = try { rangeesDisque(k, t, cat, q) } catch (e: Throwable) { null }
                // Le chargement fini rappelle refresh : rien à calculer sans catalogue.
                if (disque != null) { ui.post { if (gen == generation && !isDestroyed) poser(disque) }; return@Thread }
            }
            val v = try { calculer(k, t, cat, q) } catch (e: Throwable) {
                Log.w(TAG, "Parcours : calcul en échec", e); Vue(grille = emptyList())
            }
            ui.post { if (gen == generation && !isDestroyed) poser(v) }
        }.apply { name = "parcours" }.start()
    }

    // ─── calcul ───────────────────────────────────────────────────────────────
    private fun calculer(k: String, t: String?, cat: String?, q: String): Vue {
        val ik = Kind.values().firstOrNull { it.name == k }
        return when {
            k == "FAV" -> Vue(grille = Blocage.filtrer(Store.favs(this)), titre = s(this, R.string.accueil_rangee_favoris))
            k == "ACTOR" -> acteur(actor ?: "")
            ik == Kind.LIVE -> direct(t, cat, q)
            ik == Kind.VOD || ik == Kind.SERIES -> titres(ik, t, cat, q)
            else -> VoirPlus.lire(k).let { l ->
                Vue(grille = Blocage.filtrer(l?.items ?: emptyList()), titre = l?.titre ?: "")
            }
        }.let { v ->
            // Verrouillés (adultes ou catégories verrouillées) : bouton de déverrouillage tant que l'accès est fermé.
            val lock = Catalog.lockPredicate(this)
            val tous = v.grille ?: v.rows.orEmpty().flatMap { it.items }
            if (Catalog.adultOk(this) || tous.none(lock)) v
            else Vue(v.rows, v.grille, v.onglets, v.onglet, v.choix, v.titre, true, v.numerotee)
        }
    }

    /** Le direct : « Ma mosaïque » puis les pays ; grille rangée de l'onglet ou d'une catégorie. */
    private fun direct(t: String?, cat: String?, q: String): Vue {
        val vis = Catalog.visible(this, Catalog.live)
        val vue = Regions.liveView(this)
        val groupes = Regions.liveTabs(this)
        val onglets = listOf(Tab(MosaiqueRegles.ONGLET, s(this, R.string.browse_ma_mosaique))) +
            groupes.map { Tab(it.key, "${it.flag}  ${it.nom(this)}".trim()) }
        val principal = Regions.mainCountry(this)
        // Par défaut : la mosaïque si des numéros existent, sinon le pays principal, sinon le premier.
        val cle = t?.takeIf { c -> onglets.any { it.key == c } }
            ?: if (Numerotation.aDesNumeros(this)) MosaiqueRegles.ONGLET
            else groupes.firstOrNull { it.key == principal }?.key ?: groupes.firstOrNull()?.key ?: MosaiqueRegles.ONGLET
        val src: List<Item> = if (cle == MosaiqueRegles.ONGLET) {
            // Mosaïque vide : amorcée par les chaînes du pays principal, à défaut celles du premier autre onglet.
            Numerotation.maMosaique(this).ifEmpty {
                val autre = groupes.firstOrNull { it.key != principal }?.key ?: ""
                Channels.arrange(this, MosaiqueRegles.sourceAmorcage(vis.filter(vue::pass), Regions::keyOf, principal, autre),
                    MosaiqueRegles.ONGLET)
            }
        } else {
            val ids = groupes.firstOrNull { it.key == cle }?.cats.orEmpty()
                .filter { Regions.catOn(this, it) }.map { it.id }.toHashSet()
            vis.filter { it.cat in ids && vue.pass(it) }
        }
        val rangees = when {
            cat == null -> if (cle == MosaiqueRegles.ONGLET) src else Channels.arrange(this, src, cle)
            cle == MosaiqueRegles.ONGLET -> src.filter { it.cat == cat }
            else -> Channels.category(this, src, cat)
        }
        val grille = if (q.isEmpty()) rangees else chercher(rangees, q)
        val numerotee = MosaiqueRegles.ongletPrincipal(onglets.size, cle, principal, MosaiqueRegles.ONGLET, onglets.map { it.key })
        return Vue(grille = Blocage.filtrer(grille), onglets = onglets, onglet = cle, choix = choix(Kind.LIVE, src),
            titre = s(this, R.string.nav_direct), numerotee = numerotee)
    }

    /** Films ou séries : rangées par catégorie, grille d'une catégorie, ou recherche. */
    private fun titres(ik: Kind, t: String?, cat: String?, q: String): Vue {
        val groupes = Regions.vodTabs(this, ik)
        // L'onglet vide regroupe toutes les langues.
        val onglets = if (groupes.size < 2) null
            else listOf(Tab("", s(this, R.string.regions_toutes_langues))) + groupes.map { Tab(it.key, it.nom(this)) }
        val cle = t?.takeIf { c -> onglets?.any { it.key == c } == true } ?: ""
        val src = source(ik, groupes.firstOrNull { it.key == cle })
        val titre = s(this, if (ik == Kind.VOD) R.string.ecran_titre_films else R.string.ecran_titre_series)
        val choix = choix(ik, src)
        if (cat != null) {
            // Une catégorie : grille, la plus récente en tête ; la recherche en cours s'y applique.
            val l = src.filter { it.cat == cat }.sortedWith(CategoryRowsNewestFirst3())
            return Vue(grille = Blocage.filtrer(if (q.isEmpty()) l else chercher(l, q)), onglets = onglets, onglet = cle,
                choix = choix, titre = titre)
        }
        if (q.isNotEmpty()) return Vue(rows = recherche(ik, q), onglets = onglets, onglet = cle, choix = choix,
            titre = s(this, R.string.browse_recherche, q))
        val rows = rangees(ik, src)
        if (Catalog.ready) RowsDisk.write(this, tagDisque(ik, cle), rows)
        return Vue(rows = rows, onglets = onglets, onglet = cle, choix = choix, titre = titre)
    }

    /** Titres visibles d'une nature, d'un groupe de langue s'il y en a un, versions regroupées. */
    private fun source(ik: Kind, g: Group?): List<Item> {
        val brut = Catalog.visible(this, if (ik == Kind.VOD) Catalog.vod else Catalog.series)
        val ids = g?.cats?.map { it.id }?.toHashSet()
        val src = if (ids == null) brut else brut.filter { it.cat in ids }
        return pages.obtenir("${ik.name}:${g?.key ?: ""}", Catalog.maskStamp(this), src, GroupedPage)
    }

    /** Une rangée par catégorie, la catégorie au dernier ajout en tête, ses titres du plus récent au plus ancien. */
    private fun rangees(ik: Kind, src: List<Item>): List<Row> {
        val byCat = src.filter { it.cat != null }.groupBy { it.cat!! }
        return byCat.keys.sortedWith(CategoryRowsOrder(byCat)).map { c ->
            val tous = Blocage.filtrer(byCat.getValue(c).sortedWith(CategoryRowsNewestFirst2()))
            VoirPlus.rangee(s(this, R.string.browse_voir_plus), "${ik.name.lowercase()}:$c",
                Regions.catTitle(ik, c).ifEmpty { c }, tous.take(N_RANGEE), tous)
        }.filter { it.items.isNotEmpty() }
    }

    /** Rangées de recherche : la nature parcourue d'abord, puis les autres ; « Voir plus » au-delà de la rangée. */
    private fun recherche(ik: Kind, q: String): List<Row> {
        val films = chercher(source(Kind.VOD, null), q)
        val series = chercher(source(Kind.SERIES, null), q)
        val vue = Regions.liveView(this)
        val chaines = chercher(Channels.arrange(this, Catalog.visible(this, Catalog.live).filter(vue::pass), ""), q)
        val parNature = listOf(
            Triple(Kind.VOD, s(this, R.string.ecran_titre_films), films),
            Triple(Kind.SERIES, s(this, R.string.ecran_titre_series), series),
            Triple(Kind.LIVE, s(this, R.string.nav_direct), chaines))
        return parNature.sortedBy { if (it.first == ik) 0 else 1 }.mapNotNull { (k, titre, l) ->
            val tous = Blocage.filtrer(l)
            if (tous.isEmpty()) null
            else VoirPlus.rangee(s(this, R.string.browse_voir_plus), "q:${k.name.lowercase()}", titre,
                tous.take(N_RANGEE), tous, k == Kind.LIVE)
        }
    }

    /** Titres dont le nom (ou celui d'une de leurs versions) contient le texte cherché : ceux qui commencent par lui d'abord, puis par note. */
    private fun chercher(src: List<Item>, q: String): List<Item> {
        val n = Catalog.norm(q)
        if (n.isEmpty()) return emptyList()
        return src.filter { i -> (listOf(i) + i.alts).any { Catalog.norm(it.title).contains(n) } }
            .sortedWith(CatalogSearchThenRating<Item>(CatalogSearchStartsWith<Item>(q.trim().lowercase())))
    }

    /** Les films et séries d'un acteur, d'après l'index local des distributions. */
    private fun acteur(nom: String): Vue {
        val cles = CastIndex.find(nom).ifEmpty { CastIndex.load(this); CastIndex.find(nom) }.toHashSet()
        val rows = listOf(Kind.VOD to R.string.ecran_titre_films, Kind.SERIES to R.string.ecran_titre_series).mapNotNull { (k, titre) ->
            val l = Catalog.visible(this, if (k == Kind.VOD) Catalog.vod else Catalog.series)
                .filter { "${k.name}:${it.id}" in cles }
            val tous = Blocage.filtrer(Catalog.group(l).sortedWith(CategoryRowsNewestFirst2()))
            if (tous.isEmpty()) null else Row(s(this, titre), tous)
        }
        return Vue(rows = rows, titre = s(this, R.string.browse_avec, nom))
    }

    /** Les catégories proposées : celles des titres montrés, la plus récemment garnie d'abord. */
    private fun choix(ik: Kind, src: List<Item>): List<CatChoice> {
        val byCat = src.filter { it.cat != null }.groupBy { it.cat!! }
        return byCat.keys.sortedWith(CatChoicesOrder(byCat)).map { CatChoice(it, Regions.catTitle(ik, it).ifEmpty { it }) }
    }

    private fun tagDisque(ik: Kind, cle: String) =
        "${ik.name.lowercase()}${cle.replace("_", "")}_${Catalog.maskStamp(this).hashCode()}"

    /** Rangées gardées sur le disque pour cet écran, quand il en montre. */
    private fun rangeesDisque(k: String, t: String?, cat: String?, q: String): Vue? {
        val ik = Kind.values().firstOrNull { it.name == k }
        if ((ik != Kind.VOD && ik != Kind.SERIES) || cat != null || q.isNotEmpty()) return null
        val rows = RowsDisk.read(this, tagDisque(ik, t ?: "")) ?: return null
        return Vue(rows = rows, titre = s(this, if (ik == Kind.VOD) R.string.ecran_titre_films else R.string.ecran_titre_series))
    }

    // ─── pose ─────────────────────────────────────────────────────────────────
    private fun poser(v: Vue) {
        head.text = v.titre
        choix = v.choix
        numerotee = v.numerotee
        unlock.visibility = if (v.verrouille) View.VISIBLE else View.GONE
        val onglets = v.onglets
        if (onglets != null) {
            tab = v.onglet
            val r = tabRow
            if (r == null) {
                tabRow = TabRow(this, onglets, v.onglet) { t ->
                    if (t.key == tab) return@TabRow
                    // Un autre onglet : sans catégorie choisie.
                    tab = t.key; catId = null; catBtn.text = catDefault(); refresh()
                }.also { tabBox.addView(it.view) }
            } else { r.set(onglets); r.select(v.onglet) }
        }
        val items = v.grille ?: v.rows.orEmpty().flatMap { it.items }
        vide.text = if (query.isNotEmpty()) s(this, R.string.browse_aucun_resultat, query) else s(this, R.string.browse_vide)
        vide.visibility = if (items.isEmpty() && (Catalog.ready || itemKind == null)) View.VISIBLE else View.GONE
        val rows = v.rows
        val sig = (if (rows != null) "R" + rows.joinToString("\n", transform = RowSignature)
            else "G" + v.grille.orEmpty().joinToString(",", transform = ItemSignature)) + "|${v.verrouille}|${v.numerotee}"
        // Inchangé : l'adaptateur reste, et le focus avec.
        if (sig == signature && list.adapter != null) return
        signature = sig
        if (rows != null) poserRangees(rows, v.verrouille) else poserGrille(v.grille.orEmpty(), v.verrouille)
    }

    private fun poserRangees(rows: List<Row>, verrouille: Boolean) {
        if (list.layoutManager !is RangeesLayoutManager) list.layoutManager = RangeesLayoutManager(this)
        val apercu: (Item, Int) -> Unit = if (verrouille) ShowLockedPreview(this) else ShowRowsPreview(this)
        list.adapter = RowsAdapter(rows, ShowRowsAction(this, query), ShowRowsMenu(this), apercu)
    }

    private fun poserGrille(items: List<Item>, verrouille: Boolean) {
        val live = itemKind == Kind.LIVE
        val cols = Device.colonnes(this, if (live || items.firstOrNull()?.kind == Kind.LIVE) 240 else 150)
        (list.layoutManager as? GridLayoutManager)?.takeIf { it.spanCount == cols }
            ?: run { list.layoutManager = GridLayoutManager(this, cols) }
        // Focus gardé sur le même titre d'une grille à l'autre (à défaut, à la même place).
        val avant = list.adapter as? PosterAdapter
        val place = list.focusedChild?.let { list.getChildAdapterPosition(it) } ?: -1
        val cle = avant?.items?.getOrNull(place)?.let { ItemSignature(it).toString() }
        val ouvrir: (Item, List<Item>) -> Unit = if (verrouille) ShowLockedOpen(this) else ShowRowsAction(this, query)
        val menu: (Item) -> Unit = when {
            live -> { it -> liveMenu(it, items) }
            verrouille -> ShowLockedMenu(this)
            else -> { it -> stopPreview(); Actions.menu(this, it, BindFlatGridRefresh(this)) }
        }
        val apercu: (Item, Int) -> Unit = if (verrouille) ShowLockedPreview(this) else ShowRowsPreview(this)
        val large = live || (items.isNotEmpty() && items.all { it.kind == Kind.LIVE })
        val a = PosterAdapter(items, large, ouvrir, menu, { it -> apercu(it, items.indexOf(it)) })
        val largeur = resources.displayMetrics.widthPixels - list.paddingLeft - list.paddingRight
        a.cardW = largeur / cols - Ui.dp(this, 10)
        list.adapter = a
        if (place < 0) return
        val i = FocusRegles.placeApres(items.map { ItemSignature(it).toString() }, cle, place)
        if (i < 0) return
        list.scrollToPosition(i)
        list.post { list.findViewHolderForAdapterPosition(i)?.itemView?.requestFocus() }
    }

    // ─── actions ──────────────────────────────────────────────────────────────
    /** Menu d'une chaîne de la grille : lecture avec ses voisines, versions, numéro de mosaïque, ma liste. */
    private fun liveMenu(it: Item, voisins: List<Item>) {
        stopPreview()
        val e = ArrayList<GtvEntry>()
        e.add(GtvEntry(s(this, R.string.accueil_btn_lecture), null, "▶") { Actions.open(this, it, voisins) })
        if (it.alts.size > 1) e.add(GtvEntry(s(this, R.string.actions_version_titre, it.alts.size), null, "⌄") {
            Actions.chooseVersion(this, it, LiveMenuOpen(this))
        })
        // Les numéros de la mosaïque, sur l'onglet qui porte la numérotation.
        if (numerotee) e.addAll(Numerotation.entreesMenu(this, it, { suite -> suite() }, { refresh() }))
        val fav = it.copy(alts = emptyList())
        e.add(GtvEntry(s(this, if (Store.isFav(this, fav)) R.string.accueil_cd_retirer_ma_liste
            else R.string.accueil_cd_ajouter_ma_liste), null, "★") { Actions.toggleFav(this, fav) })
        e.add(GtvEntry(s(this, R.string.chaines_masquer), null, "🙈") {
            Store.addChHidden(this, Channels.groupKey(it).ifEmpty { it.id }, Actions.titre(this, it)); refresh()
        })
        GtvPanel.show(this, Actions.titre(this, it), emptyList(), e)
    }

    /** Choix de catégorie : toutes (catégorie et recherche effacées), ou l'une de celles montrées. */
    private fun pickCategory() {
        val l = choix
        val noms = listOf(s(this, R.string.browse_toutes_categories)) + l.map { it.title }
        AlertMolette(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(catDefault())
            .setItems(noms.toTypedArray()) { _, w ->
                if (w == 0) PickCategoryReset(this)() else PickCategorySelect(this, l[w - 1])()
            }.show()
    }

    private fun rechercher() {
        val champ = EditText(this).apply {
            hint = s(this@BrowseActivity, R.string.accueil_recherche_indice); setSingleLine(); setText(query)
        }
        AlertMolette(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(s(this, R.string.accueil_reg_rechercher))
            .setView(champ)
            .setPositiveButton(s(this, R.string.accueil_reg_rechercher)) { _, _ ->
                query = champ.text.toString().trim(); refresh()
            }
            .show()
    }
}
