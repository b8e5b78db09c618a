package fr.alvonor.montv

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * « Ce que je veux voir » : pour chaque genre, les pays (chaînes) ou les langues (films, séries),
 * dépliables en catégories, chacun avec son interrupteur ; les radios et les boucles ; les choix
 * d'ensemble ; le verrou parental d'une catégorie ; un résumé d'une ligne.
 * Ouvert par l'assistant de premier lancement (extras « onboarding », « kind ») et depuis les
 * réglages. Tout est enregistré aussitôt ; « Terminé » répond RESULT_OK.
 */
class ContentActivity : LbcActivity() {

    /** Une ligne de la liste. */
    sealed class Row
    /** Un interrupteur de genre de chaînes : 1 = radios, 2 = boucles. */
    class Opt(val kind: Int) : Row()
    /** Un pays ou une langue, qu'on déplie. */
    class Head(val g: Group) : Row()
    /** Une catégorie d'un groupe déplié. */
    class CatRow(val c: Cat) : Row()

    /** La ligne d'un groupe : le nom (déplie), le verrou (inutilisé), l'interrupteur. */
    class GroupVH(v: View, val main: TextView, val lock: TextView, val state: TextView) : RecyclerView.ViewHolder(v)
    class LineVH(v: View, val main: TextView, val lock: TextView, val state: TextView) : RecyclerView.ViewHolder(v)

    private var tv = false
    private var onboarding = false
    private var kind = Kind.LIVE

    private lateinit var rv: RecyclerView
    private lateinit var loading: TextView
    private lateinit var summaryView: TextView
    private val tabs = ArrayList<Pair<Kind, TextView>>()

    /** Génération : un résultat d'arrière-plan plus ancien que la dernière demande est jeté. */
    @Volatile var gen = 0
    val adapter = Adapter()
    val rows = ArrayList<Row>()

    /** Les groupes du genre affiché, dans l'ordre de la liste. */
    private var groups: List<Group> = emptyList()
    /** Par groupe, le nombre de catégories montrées. */
    var shownCount = HashMap<String, Int>()
    /** Les clés des catégories montrées. */
    var catState = HashSet<String>()
    /** Les catégories verrouillées (« locked », lues par Catalog.lockPredicate). */
    private var lockedKeys: Set<String> = emptySet()
    /** Les groupes dépliés. */
    private val open = HashSet<String>()
    private var hasRadios = false
    private var hasLoops = false

    private fun px(d: Int) = Ui.dp(this, d)

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        tv = Device.isTv(this)
        onboarding = intent.getBooleanExtra("onboarding", false)
        kind = Kind.values().firstOrNull { it.name == intent.getStringExtra("kind") }
            ?.takeIf { it == Kind.LIVE || it == Kind.VOD || it == Kind.SERIES } ?: Kind.LIVE
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(px(if (tv) 36 else 14), px(if (tv) 20 else 10), px(if (tv) 36 else 14), px(if (tv) 20 else 10))
        }
        root.addView(TextView(this).apply {
            text = s(context, R.string.content_titre)
            textSize = if (tv) 26f else 22f
            setTextColor(Color.WHITE)
            typeface = Typeface.DEFAULT_BOLD
        })
        if (onboarding) root.addView(TextView(this).apply {
            text = s(context, R.string.content_aide)
            textSize = 13f
            setTextColor(0xFFB3B3B3.toInt())
        })
        // Les genres, puis les choix d'ensemble et « Terminé ».
        val bar = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; setPadding(0, px(10), 0, px(6)) }
        for ((k, id) in listOf(Kind.LIVE to R.string.nav_direct, Kind.VOD to R.string.ecran_titre_films,
                Kind.SERIES to R.string.ecran_titre_series)) {
            val t = Ui.button(this, s(this, id), k == kind).apply { setOnClickListener { choisir(k) } }
            tabs += k to t
            bar.addView(t, LinearLayout.LayoutParams(-2, -2).apply { rightMargin = px(8) })
        }
        bar.addView(View(this), LinearLayout.LayoutParams(0, 1, 1f))
        bar.addView(Ui.button(this, s(this, R.string.content_btn_actions), false).apply {
            setOnClickListener { updateActions() }
        }, LinearLayout.LayoutParams(-2, -2).apply { rightMargin = px(8) })
        bar.addView(Ui.button(this, s(this, R.string.content_btn_termine), true).apply {
            setOnClickListener { setResult(RESULT_OK); finish() }
        })
        root.addView(bar)
        summaryView = TextView(this).apply {
            textSize = if (tv) 15f else 14f
            setTextColor(0xFFE5E5E5.toInt())
            setSingleLine(); ellipsize = TextUtils.TruncateAt.END
            setPadding(px(4), px(2), px(4), px(6))
        }
        root.addView(summaryView)
        rv = RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(this@ContentActivity)
            adapter = this@ContentActivity.adapter
            clipToPadding = false
            overScrollMode = View.OVER_SCROLL_NEVER
            itemAnimator = null
            setPadding(0, px(4), 0, px(16))
        }
        loading = TextView(this).apply {
            text = s(context, R.string.ecran_chargement)
            textSize = 16f
            setTextColor(0xFFB3B3B3.toInt())
            gravity = Gravity.CENTER
        }
        val slot = FrameLayout(this).apply {
            addView(rv, FrameLayout.LayoutParams(-1, -1))
            addView(loading, FrameLayout.LayoutParams(-1, -1))
        }
        root.addView(slot, LinearLayout.LayoutParams(-1, 0, 1f))
        setContentView(FrameLayout(this).apply {
            setBackgroundColor(0xFF141414.toInt())
            addView(root, FrameLayout.LayoutParams(-1, -1))
        })
        load(0)
        // Sans catalogue (premier lancement), il se charge ici ; la liste se refait ensuite.
        if (!Catalog.ready) Catalog.load(this, prefLangue = null, refreshed = { if (!dead()) load(-1) }) { _ -> if (!dead()) load(0) }
    }

    fun dead(): Boolean = isFinishing || isDestroyed

    /** Passe à un autre genre : liste vidée, puis rechargée. */
    private fun choisir(k: Kind) {
        if (k == kind) return
        kind = k
        for ((tk, t) in tabs) {
            val on = tk == k
            t.background = Ui.focusBg(this, if (on) 0xFFFFFFFF.toInt() else 0x99444444.toInt(),
                if (on) 0xFFE6E6E6.toInt() else 0xFF666666.toInt(), r = 4, border = 2)
            t.setTextColor(if (on) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
        }
        groups = emptyList(); open.clear(); rows.clear()
        adapter.notifyDataSetChanged()
        summaryView.text = ""
        load(-1)
    }

    /** Les groupes, les comptes et le résumé en arrière-plan ; l'affichage suit dans [runDeferred]. */
    private fun load(focus: Int) {
        val g = ++gen
        val k = kind
        loading.text = s(this, R.string.ecran_chargement)
        loading.visibility = View.VISIBLE
        Thread {
            var ok = true
            val list = try { Regions.groups(k) } catch (e: Throwable) { ok = false; emptyList() }
            val counts = try { countAll(list) } catch (e: Throwable) { ok = false; HashMap<String, Int>() to HashSet<String>() }
            val summary = try { Regions.summary(this, k) } catch (e: Throwable) { "" }
            val table = if (k == Kind.LIVE && ok) try { Regions.live() } catch (e: Throwable) { null } else null
            // Le groupe déplié d'emblée : le pays principal, ou la langue du système.
            val key = try { if (k == Kind.LIVE) Regions.mainCountry(this) else Store.systemLang() } catch (e: Throwable) { "" }
            val locked = HashSet(Store.p(this).getStringSet("locked", null).orEmpty())
            runOnUiThread(ContentActivityExternalSyntheticLambda12(this, list, summary, key, ok, counts.second, locked,
                counts.first, k, g, focus, (table?.radioCount ?: 0) > 0, (table?.loopCount ?: 0) > 0))
        }.start()
    }

    /** Pour chaque groupe, le nombre de catégories montrées ; et les catégories montrées. */
    fun countAll(groups: List<Group>): Pair<HashMap<String, Int>, HashSet<String>> {
        val shown = HashMap<String, Int>()
        val on = HashSet<String>()
        for (g in groups) {
            var n = 0
            for (c in g.cats) if (Regions.catOn(this, c)) { on += c.key; n++ }
            shown[g.key] = n
        }
        return shown to on
    }

    /** Le pays ou la langue est-il retenu ? */
    private fun groupOn(g: Group): Boolean =
        if (kind == Kind.LIVE) Regions.liveOn(this, g.key) else Regions.langOn(this, g)

    /** Refait les lignes ; [sort] range d'abord les groupes montrés ; [top] remonte en haut. */
    fun rebuild(sort: Boolean, top: Boolean) {
        if (sort) groups = groups.sortedWith(compareByDescending<Group> { (shownCount[it.key] ?: 0) > 0 }
            .thenByDescending { it.count })
        rows.clear()
        if (kind == Kind.LIVE) {
            if (hasRadios) rows += Opt(1)
            if (hasLoops) rows += Opt(2)
        }
        for (g in groups) {
            rows += Head(g)
            if (g.key in open) g.cats.forEach { rows += CatRow(it) }
        }
        adapter.notifyDataSetChanged()
        if (top) rv.scrollToPosition(0)
    }

    /** Déplie ou replie le groupe de la ligne [position]. */
    fun toggle(position: Int) {
        val r = rows.getOrNull(position) as? Head ?: return
        val g = r.g
        if (open.remove(g.key)) {
            var n = 0
            while (position + 1 < rows.size && rows[position + 1] is CatRow) { rows.removeAt(position + 1); n++ }
            adapter.notifyItemRangeRemoved(position + 1, n)
        } else {
            open += g.key
            rows.addAll(position + 1, g.cats.map { CatRow(it) })
            adapter.notifyItemRangeInserted(position + 1, g.cats.size)
        }
        adapter.notifyItemChanged(position)
    }

    /** Verrouille (code parental) ou libère une catégorie. */
    fun setLock(cat: Cat, locked: Boolean) {
        val set = HashSet(Store.p(this).getStringSet("locked", null).orEmpty())
        if (locked) set += cat.key else set -= cat.key
        Store.p(this).edit().putStringSet("locked", set).apply()
        lockedKeys = set
        val i = rows.indexOfFirst { it is CatRow && it.c === cat }
        if (i >= 0) adapter.notifyItemChanged(i)
    }

    /** Le résumé d'une ligne, refait en arrière-plan. */
    fun refreshSummary() {
        val k = kind
        Thread {
            val t = try { Regions.summary(this, k) } catch (e: Throwable) { null }
            runOnUiThread { if (!dead() && t != null && k == kind) summaryView.text = t }
        }.start()
    }

    /** Un changement en arrière-plan, puis les comptes refaits (voir [ContentActivityBulk1]). */
    private fun bulk(work: () -> Boolean, reorder: Boolean) {
        Thread(ContentActivityBulk1(work, this, groups, ++gen, reorder)).start()
    }

    /** Les choix d'ensemble : tous les pays ou ceux par défaut (langues : toutes ou celles du système), toutes les catégories ou aucune. */
    private fun updateActions() {
        if (groups.isEmpty()) return
        val acts = ArrayList<Pair<String, () -> Unit>>()
        if (kind == Kind.LIVE) {
            acts += s(this, R.string.regions_tous_pays) to { bulk(ContentActivityUpdateActions11(this), true) }
            acts += s(this, R.string.content_pays_defaut) to { bulk(ContentActivityUpdateActions21(this), true) }
        } else {
            acts += s(this, R.string.regions_toutes_langues) to { bulk(ContentActivityUpdateActions31(this), true) }
            acts += s(this, R.string.content_langues_systeme) to { bulk(ContentActivityUpdateActions41(this), true) }
        }
        // Toutes : les catégories des groupes retenus ; aucune : celles des groupes qui montrent quelque chose.
        acts += s(this, R.string.content_toutes_categories) to {
            bulk(ContentActivityUpdateActions51(this, groups.filter { groupOn(it) }.flatMap { it.cats }), false)
        }
        acts += s(this, R.string.content_aucune_categorie) to {
            bulk(ContentActivityUpdateActions61(this, groups.filter { Regions.groupShown(this, it) }.flatMap { it.cats }), false)
        }
        AlertMolette(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(s(this, R.string.content_btn_actions))
            .setItems(acts.map(ContentActivityUpdateActionsSig1).toTypedArray()) { _, i -> acts[i].second() }
            .setNegativeButton(s(this, R.string.commun_annuler), null)
            .show()
    }

    /** Le verrou d'une catégorie : le poser demande le code (ou d'en choisir un), le lever aussi. */
    private fun lockDialog(c: Cat) {
        val b = AlertMolette(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(c.name)
            .setNegativeButton(s(this, R.string.commun_annuler), null)
        if (c.key in lockedKeys) {
            b.setMessage(s(this, R.string.content_verrou_pose))
                .setPositiveButton(s(this, R.string.content_deverrouiller)) { _, _ ->
                    Parental.require(this, ContentActivityLockDialog23(this, c))
                }
        } else if (Store.pin(this).isEmpty()) {
            b.setMessage(s(this, R.string.content_verrou_explication))
                .setPositiveButton(s(this, R.string.parental_btn_choisir)) { _, _ ->
                    Parental.define(this, ContentActivityLockDialog21(this, c))
                }
        } else {
            b.setMessage(s(this, R.string.content_verrou_explication))
                .setPositiveButton(s(this, R.string.content_verrouiller)) { _, _ ->
                    Parental.require(this, ContentActivityLockDialog22(this, c))
                }
        }
        b.show()
    }

    /** Une ligne : le texte (prend la place), le verrou, l'interrupteur. */
    private fun ligne(): Array<View> {
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            layoutParams = RecyclerView.LayoutParams(-1, -2).apply { setMargins(0, px(3), 0, px(3)) }
        }
        val main = TextView(this).apply {
            textSize = if (tv) 17f else 16f
            setTextColor(Color.WHITE)
            minHeight = px(48)
            gravity = Gravity.CENTER_VERTICAL
            setPadding(px(14), px(8), px(14), px(8))
            isFocusable = true; isClickable = true
            background = Ui.focusBg(context, 0xFF1F1F1F.toInt(), 0xFF3A3A3A.toInt(), 6, 3)
        }
        val lock = TextView(this).apply {
            textSize = 18f
            gravity = Gravity.CENTER
            minHeight = px(48); minWidth = px(48)
            isFocusable = true; isClickable = true
            background = Ui.focusBg(context, 0xFF1F1F1F.toInt(), 0xFF3A3A3A.toInt(), 6, 3)
        }
        val state = TextView(this).apply {
            textSize = 15f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            minHeight = px(48); minWidth = px(120)
            isFocusable = true; isClickable = true
        }
        box.addView(main, LinearLayout.LayoutParams(0, -2, 1f))
        box.addView(lock, LinearLayout.LayoutParams(-2, -2).apply { leftMargin = px(6) })
        box.addView(state, LinearLayout.LayoutParams(-2, -2).apply { leftMargin = px(6) })
        return arrayOf(box, main, lock, state)
    }

    private fun etat(v: TextView, label: String, on: Boolean) {
        v.text = s(this, if (on) R.string.menu_etat_actif else R.string.menu_etat_inactif)
        v.setTextColor(if (on) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
        v.background = Ui.focusBg(this, if (on) 0xFF22D3EE.toInt() else 0x99444444.toInt(),
            if (on) 0xFF67E8F9.toInt() else 0xFF666666.toInt(), 12, 3)
        v.contentDescription = s(this, if (on) R.string.menu_cd_actif else R.string.menu_cd_inactif, label)
    }

    inner class Adapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = rows.size
        override fun getItemViewType(position: Int) = when (rows[position]) { is Head -> 1; else -> 0 }
        override fun onCreateViewHolder(parent: ViewGroup, type: Int): RecyclerView.ViewHolder {
            val v = ligne()
            return if (type == 1) GroupVH(v[0], v[1] as TextView, v[2] as TextView, v[3] as TextView)
                else LineVH(v[0], v[1] as TextView, v[2] as TextView, v[3] as TextView)
        }
        override fun onBindViewHolder(h: RecyclerView.ViewHolder, position: Int) {
            val a = this@ContentActivity
            when (val r = rows[position]) {
                is Opt -> {
                    h as LineVH
                    val label = s(a, if (r.kind == 1) R.string.chaines_radios else R.string.chaines_boucles)
                    val now = Regions.kindOn(a, r.kind)
                    h.main.text = label
                    h.lock.visibility = View.GONE
                    etat(h.state, label, now)
                    val flip = View.OnClickListener { bulk(ContentActivityAdapterOnBindViewHolder11(a, r, now), false) }
                    h.main.setOnClickListener(flip); h.state.setOnClickListener(flip)
                    h.main.setOnLongClickListener(null)
                }
                is Head -> {
                    h as GroupVH
                    val g = r.g
                    val nom = g.nom(a)
                    val now = groupOn(g)
                    h.main.text = "${if (g.key in open) "▾" else "▸"}  ${g.flag} $nom · ${shownCount[g.key] ?: 0} / " +
                        n(a, R.plurals.regions_n_categories, g.cats.size, g.cats.size)
                    h.lock.visibility = View.GONE
                    etat(h.state, nom, now)
                    val ouvrir = ContentActivityAdapterOnBindViewHolderOpen1(h, a)
                    h.main.setOnClickListener { ouvrir() }
                    // Une langue refuse de s'éteindre si c'est la dernière : false, et Bulk le dit.
                    val work: () -> Boolean = if (kind == Kind.LIVE) ({ Regions.setLiveOn(a, g.key, !now); true })
                        else ({ Regions.setLangOn(a, g, !now) })
                    h.state.setOnClickListener { bulk(work, false) }
                }
                is CatRow -> {
                    h as LineVH
                    val c = r.c
                    val now = c.key in catState
                    h.main.text = "      ${c.name} · ${c.count}"
                    h.lock.visibility = View.VISIBLE
                    h.lock.text = if (c.key in lockedKeys) "🔒" else "🔓"
                    h.lock.setOnClickListener { lockDialog(c) }
                    etat(h.state, c.name, now)
                    val flip = View.OnClickListener { bulk({ Regions.setCatOn(a, c, !now); true }, false) }
                    h.main.setOnClickListener(flip); h.state.setOnClickListener(flip)
                    h.main.setOnLongClickListener { lockDialog(c); true }
                }
            }
        }
    }

    companion object {
        /** La fin d'un chargement, sur le fil de l'interface : rien si l'écran est mort ou si une demande plus récente est partie. */
        @Suppress("UNCHECKED_CAST")
        fun runDeferred(a: ContentActivity, list: List<*>, summary: String, key: String, ok: Boolean,
                        on: HashSet<*>, locked: HashSet<*>, counts: HashMap<*, *>, kind: Kind, g: Int,
                        focus: Int, radios: Boolean, loops: Boolean) {
            if (a.dead() || g != a.gen || kind != a.kind) return
            a.groups = list as List<Group>
            a.catState = on as HashSet<String>
            a.lockedKeys = locked as HashSet<String>
            a.shownCount = counts as HashMap<String, Int>
            a.hasRadios = radios; a.hasLoops = loops
            if (a.open.isEmpty() && a.groups.any { it.key == key }) a.open += key
            a.summaryView.text = summary
            if (ok) a.loading.visibility = View.GONE
            else a.loading.text = s(a, R.string.ecran_lecture_impossible)
            a.rebuild(true, true)
            // À la télé, le focus sur la première ligne au premier affichage.
            if (a.tv && focus >= 0 && focus < a.rows.size) a.rv.post {
                if (!a.dead()) a.rv.findViewHolderForAdapterPosition(focus)?.itemView?.let {
                    ((it as? ViewGroup)?.getChildAt(0) ?: it).requestFocus()
                }
            }
        }
    }
}
