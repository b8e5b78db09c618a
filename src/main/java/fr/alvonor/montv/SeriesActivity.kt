/*
 * Shows a series page: a background thread loads the episode list, then on the UI thread the
 * stored history entry keyed "SERIES:<id>" is matched against it to find the current episode. From
 * that state the page builds season tabs, a list of the chosen season's episodes and a single play
 * button. eps and entries are parallel lists, so one index names the same episode in both and is
 * what Actions.play receives. readState must run before season selection, refreshResume and list
 * binding, since all of them read cur and curIdx. It runs again on each resume and after a history
 * sync so labels follow playback.
 */
package fr.alvonor.montv

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

// Fiche d'une série : bouton de reprise, onglets par saison et liste des épisodes de la
// saison ouverte.
class SeriesActivity : LbcActivity() {
    private var eps: List<Episode> = emptyList()
    private var entries: List<Entry> = emptyList()
    private var cur: Hist? = null
    /**
     * Index in eps of the episode named by the history entry, or -1 when there is no entry or its
     * url matches no episode.
     */
    private var curIdx = -1
    /**
     * Season number whose tab is selected and whose episodes fill the list; season 0 is labelled
     * as specials.
     */
    private var season = 0
    private lateinit var sid: String
    private lateinit var sub: TextView
    private lateinit var btnResume: TextView
    private lateinit var seasonBar: LinearLayout
    private lateinit var list: RecyclerView
    private var adapter: RecyclerView.Adapter<*>? = null
    /**
     * Maps adapter positions to indices in eps for the selected season, e.g. [5, 6, 7] when the
     * second season starts at eps index 5.
     */
    private var visible = listOf<Int>()

    /**
     * Formats milliseconds as m:ss, or h:mm:ss from one hour up; 125000 gives "2:05" and 3725000
     * gives "1:02:05".
     */
    private fun fmt(ms: Long): String {
        val s = ms / 1000
        return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, (s % 3600) / 60, s % 60)
        else "%d:%02d".format(s / 60, s % 60)
    }

    /**
     * Gives 0 when there is no history, the duration is not positive, or the position has reached
     * 95 %; with dur 60000, pos 57000 is already at the limit and yields 0.
     */
    private fun resumeMs(h: Hist?) =
        if (h != null && h.dur > 0 && h.pos < h.dur * 0.95) {
            if (h.dur == 1000L) -h.pos else h.pos
        } else 0L


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a series id there is nothing to load, so the screen closes before any view is
        // built.
        sid = intent.getStringExtra("id") ?: run { finish(); return }
        val title = intent.getStringExtra("title") ?: ""
        val poster = intent.getStringExtra("poster")
        val cat = intent.getStringExtra("cat")
        // TV : marges et titre plus grands.
        val tv = Device.isTv(this)
        val pad = Ui.dp(this, if (tv) 28 else 12)

        val head = TextView(this).apply {
            text = title; textSize = if (tv) 26f else 22f; setTextColor(Color.WHITE)
            typeface = Typeface.DEFAULT_BOLD; setPadding(pad, Ui.dp(this@SeriesActivity, if (tv) 20 else 14), pad, 0)
        }

        sub = TextView(this).apply {
            textSize = 14f; setTextColor(0xFFB3B3B3.toInt())
            setPadding(pad, Ui.dp(this@SeriesActivity, 2), pad, Ui.dp(this@SeriesActivity, 8))
            text = s(this@SeriesActivity, R.string.episode_chargement)
        }

        btnResume = Ui.button(this, "▶  " + s(this, R.string.detail_btn_reprendre), true).apply {
            visibility = View.GONE
        }

        // Onglets de saison, défilants à l'horizontale.
        seasonBar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; clipChildren = false; clipToPadding = false
        }
        val tabScroll = HorizontalScrollView(this).apply {
            isHorizontalScrollBarEnabled = false; clipChildren = false; clipToPadding = false
            setPadding(pad, Ui.dp(this@SeriesActivity, 8), pad, Ui.dp(this@SeriesActivity, 8))
            addView(seasonBar)
        }

        list = RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(this@SeriesActivity)
            setPadding(pad, Ui.dp(this@SeriesActivity, 4), pad, Ui.dp(this@SeriesActivity, 30))
            clipToPadding = false   // le dernier épisode respire au-dessus de la marge basse
        }

        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(0xFF141414.toInt())
            addView(head)
            addView(sub)
            addView(btnResume, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                leftMargin = pad; bottomMargin = Ui.dp(this@SeriesActivity, 2)
            })
            addView(tabScroll, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            addView(list, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        })

        // The network or disk load runs off the main thread; any exception becomes an empty list
        // and is kept so the empty-state text can explain it.
        Thread {
            var fail: Exception? = null
            val loaded = try { Catalog.episodes(this, sid) } catch (e: Exception) { fail = e; emptyList() }
            runOnUiThread {
                eps = loaded
                entries = eps.map {
                    // One Entry per episode in eps order, all sharing the "SERIES:$sid" key that
                    // readState looks up, so playback progress is saved under the series rather
                    // than the episode.
                    Entry(it.url, "$title · S${it.season}E${it.num}", "SERIES:$sid", poster, cat,
                        Kind.SERIES, durMs = it.durMs)
                }
                // This early return is required because firstIdx and eps[...] below assume at
                // least one episode.
                if (loaded.isEmpty()) {
                    sub.text = Tor.explain(this, fail, s(this, R.string.episode_aucun))
                    return@runOnUiThread
                }
                // readState must precede the season choice since it sets curIdx; the order
                // buildSeasons, showSeason matters because the tabs focus the selected season and
                // the list filters on it.
                readState()
                // Saison ouverte : celle de l'épisode en cours, sinon la première vraie saison.
                season = (eps.getOrNull(curIdx) ?: eps[firstIdx()]).season
                buildSeasons()
                showSeason()
                refreshResume()
                btnResume.post { btnResume.requestFocus() }   // focus de départ : le bouton de reprise
            }
        }.start()
    }

    override fun onResume() {
        super.onResume()
        // On the first resume eps is still empty, so the thread above does the initial read; later
        // resumes refresh the labels after returning from the player.
        if (eps.isNotEmpty()) { readState(); refreshResume(); adapter?.notifyDataSetChanged() }
        Sync.reprisesAFraiche(this, "fiche-serie") {
            runOnUiThread {
                // The sync callback can arrive after the screen is closed, so it only touches
                // views while the activity is alive and loaded.
                if (!isFinishing && !isDestroyed && eps.isNotEmpty()) {
                    readState(); refreshResume(); adapter?.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Prefers the first episode of a season above 0, skipping specials; falls back to index 0 when
     * every episode is season 0.
     */
    private fun firstIdx(): Int = eps.indexOfFirst { it.season > 0 }.let { if (it < 0) 0 else it }

    private fun readState() {
        cur = Store.find(this, "SERIES:$sid")
        // Compares by url, so curIdx is -1 when cur is null or points at an episode no longer in
        // the list.
        curIdx = eps.indexOfFirst { it.url == cur?.url }
    }

    private fun refreshResume() {
        val h = cur
        val curOk = eps.getOrNull(curIdx)
        // The series counts as finished only when the last episode is reached at 95 % or more;
        // then the button offers a rewatch from firstIdx.
        val done = h != null && curOk != null && h.dur > 1 && h.pos >= h.dur * 0.95 && curIdx == eps.size - 1
        btnResume.visibility = View.VISIBLE   // toujours : reprise d'un épisode OU lancement en 1 clic
        // Cible : l'épisode en cours, sinon (aucun ou série finie) le premier.
        val target = when { curOk != null && !done -> curIdx; else -> firstIdx() }
        val t = eps[target]
        val st = "S${t.season} · E${t.num}"
        // True only when the position lies strictly between 0 and 95 %; only then is the time
        // shown, e.g. "S2 · E3" resumed at 12:04.
        val mid = curOk != null && !done && h != null && h.dur > 1 && h.pos > 0 && h.pos < h.dur * 0.95
        btnResume.text = when {
            curOk == null -> "▶  " + s(this, R.string.episode_btn_commencer, st)
            done -> "↺  " + s(this, R.string.episode_btn_revoir)
            // This branch without a time covers a current episode watched to 95 % or more that is
            // not the last one.
            h != null && h.pos > 0 && h.dur > 1 -> "▶  " +
                if (mid) s(this, R.string.episode_btn_reprendre_a, st, fmt(h.pos))
                else s(this, R.string.episode_btn_reprendre, st)
            else -> "▶  " + s(this, R.string.episode_btn_suivant, st)
        }
        // Season 0 is left out of the count, so a series with only specials shows just the episode
        // count.
        val seasonsCount = eps.map { it.season }.filter { it > 0 }.distinct().size
        val epCount = n(this, R.plurals.series_n_episodes, eps.size, eps.size)
        sub.text = if (seasonsCount > 0)
            n(this, R.plurals.series_n_saisons, seasonsCount, seasonsCount) + " · " + epCount
        else epCount
        // Snapshots of target, done and history for the click handler, while curIdx is read when
        // the click happens.
        val ti = target; val dn = done; val hh = h
        // Position de reprise seulement pour l'épisode en cours, quand la série n'est pas finie.
        btnResume.setOnClickListener {
            // A resume position is passed only when the target is still the current, unfinished
            // episode; otherwise playback starts at 0.
            Actions.play(this, entries, ti, if (ti == curIdx && !dn) resumeMs(hh) else 0L)
        }
    }

    private fun buildSeasons() {
        seasonBar.removeAllViews()
        val seasons = eps.map { it.season }.distinct()
        // The parent is the horizontal scroll view, so a single distinct season hides the whole
        // tab strip.
        if (seasons.size <= 1) { (seasonBar.parent as View).visibility = View.GONE; return }   // série mono-saison : pas d'onglet
        seasons.forEach { s ->
            val cnt = eps.count { it.season == s }
            val label = if (s == 0) n(this, R.plurals.series_onglet_speciaux, cnt, cnt)
                        else n(this, R.plurals.series_onglet_saison, cnt, s, cnt)
            Ui.button(this, label, s == season).apply {
                tag = s; isSingleLine = true; setOnClickListener {
                    // All tabs are rebuilt so the selected style follows the new season, then the
                    // list gets a fresh adapter.
                    season = s; buildSeasons(); showSeason()
                }
                seasonBar.addView(this, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                    rightMargin = Ui.dp(this@SeriesActivity, 8)
                })
                // Focus is requested after layout so the selected tab can take it once attached.
                if (s == season) post { requestFocus() }
            }
        }
        // Bords gauche/droite des onglets.
        RowNav.bords(seasonBar)
    }

    private fun showSeason() {
        // Keeps eps indices rather than episodes, so bind and play use global positions matching
        // entries.
        visible = eps.indices.filter { eps[it].season == season }
        adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            init { setHasStableIds(true) }
            // Ids are eps indices, which stay unique across seasons.
            override fun getItemId(position: Int) = visible[position].toLong()
            override fun onCreateViewHolder(p: ViewGroup, t: Int): RecyclerView.ViewHolder {
                val ctx = p.context
                val row = LinearLayout(ctx).apply {
                    orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                    setPadding(Ui.dp(ctx, 10), Ui.dp(ctx, 8),
                        Ui.dp(ctx, 12), Ui.dp(ctx, 8))
                    isFocusable = true; isClickable = true
                    background = Ui.focusBg(ctx, 0xFF1F1F1F.toInt(), 0xFF333333.toInt(), 8, 2)
                    layoutParams = RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                        bottomMargin = Ui.dp(ctx, 6)
                    }
                }
                row.addView(ImageView(ctx).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    background = Ui.rounded(ctx, 0xFF2A2A2A.toInt(), 6); clipToOutline = true
                }, LinearLayout.LayoutParams(Ui.dp(ctx, 112), Ui.dp(ctx, 63)).apply {
                    rightMargin = Ui.dp(ctx, 12)
                })
                row.addView(LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(TextView(ctx).apply {
                        // These fixed ids are only looked up inside this row, so repeating them
                        // per row causes no clash.
                        id = 1; textSize = 16f; setTextColor(Color.WHITE)
                        typeface = Typeface.DEFAULT_BOLD; maxLines = 2
                    })
                    addView(TextView(ctx).apply { id = 2; textSize = 13f; setTextColor(0xFFB3B3B3.toInt()) })
                    // Progression en cours (largeur fixée à la liaison selon la position).
                    addView(View(ctx).apply {
                        id = 3; setBackgroundColor(0xFFE50914.toInt())
                    }, LinearLayout.LayoutParams(0, Ui.dp(ctx, 3)).apply {
                        topMargin = Ui.dp(ctx, 5)
                    })
                }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                return object : RecyclerView.ViewHolder(row) {}
            }
            override fun onBindViewHolder(h: RecyclerView.ViewHolder, i: Int) {
                val idx = visible[i]
                val e = eps[idx]; val ctx = h.itemView.context
                val row = h.itemView as LinearLayout
                // The thumbnail is requested at twice the 112x63 dp slot.
                Ui.image(row.getChildAt(0) as ImageView, e.poster,
                    Ui.dp(ctx, 224), Ui.dp(ctx, 126))
                val tt = h.itemView.findViewById<TextView>(1)!!
                val s2 = h.itemView.findViewById<TextView>(2)!!
                val bar = h.itemView.findViewById<View>(3)!!
                tt.text = "E${e.num}  " + e.title.ifBlank { s(ctx, R.string.episode_titre_defaut, e.num) }
                // Hidden first because recycled rows keep the bar from a previous binding.
                bar.visibility = View.GONE
                val hh = cur
                val curI = curIdx
                when {
                    // Après l'épisode en cours : rien à signaler.
                    curI in 0 until idx -> s2.text = ""
                    // Celui en cours lu à ≥95 % : vu.
                    idx == curI && hh != null && hh.dur > 1 && hh.pos >= hh.dur * 0.95 ->
                        s2.text = "✓ " + s(ctx, R.string.episode_vu)
                    // Épisode en cours non fini : barre + temps.
                    idx == curI && hh != null && hh.dur > 1 && hh.pos > 0 -> {
                        s2.text = "▶ " + s(ctx, R.string.episode_en_cours, fmt(hh.pos), fmt(hh.dur))
                        bar.visibility = View.VISIBLE
                        val full = Ui.dp(ctx, 112)
                        bar.layoutParams = (bar.layoutParams as LinearLayout.LayoutParams).apply {
                            // Computed in Long before dividing, then held at 6 dp minimum; e.g.
                            // full 224 px, pos 30 min of 60 min gives 112 px.
                            width = ((full.toLong() * hh.pos).toFloat() / hh.dur).toInt()
                                .coerceAtLeast(Ui.dp(ctx, 6))
                        }
                    }
                    // Current episode with no progress yet is labelled as the next to watch.
                    idx == curI -> s2.text = s(ctx, R.string.episode_a_voir_ensuite)
                    else -> s2.text = ""
                }
                // Any episode before the current one is shown as seen, overriding the empty label
                // set above.
                if (curIdx > idx) s2.text = "✓ " + s(ctx, R.string.episode_vu)
                h.itemView.setOnClickListener {
                    // Only the current episode resumes at its saved position; any other starts at
                    // 0.
                    Actions.play(this@SeriesActivity, entries, idx,
                        if (idx == curIdx) resumeMs(cur) else 0L)
                }
            }
            override fun getItemCount() = visible.size
        }
        list.adapter = adapter
        // Scrolls to the current episode when it is in this season past the first row; -1 or 0
        // leave the list at the top.
        val vis = visible.indexOf(curIdx)
        if (vis > 0) list.scrollToPosition(vis)
    }
}
