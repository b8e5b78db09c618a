/*
 * Builds the detail screen for the item held in Pending.item, in code: a scrolling info column
 * with the poster above it on phones or beside it on TV. onCreate first fills the screen from what
 * the item already carries. A background thread then fetches the detailed sheet and the affinity
 * and applies both on the UI thread. Series also load their episodes on another thread, into eps
 * and entries. From then on readState, etatBouton, refreshPlayLabel, playEpisode and the episode
 * adapter all share eps, curIdx, cur and season, and readState must run after eps is set so that
 * curIdx indexes the current list.
 */
package fr.alvonor.montv

import android.content.Intent
import android.graphics.Outline
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fr.alvonor.montv.n as resQuantityText
import fr.alvonor.montv.s as resText

class DetailActivity : LbcActivity() {
    private lateinit var item: Item
    private lateinit var play: TextView
    /**
     * Episodes of a series, empty until loadEpisodes sets them; entries is built from it one to
     * one, so an index into eps is also an index into entries.
     */
    var eps: List<Episode> = emptyList()
    private var entries: List<Entry> = emptyList()
    /**
     * History record for the series key; curIdx is the index in eps of the episode whose url
     * matches it, or -1 when there is no record or no match.
     */
    var cur: Hist? = null
    var curIdx = -1
    /**
     * Season number whose episodes are listed; buildSeasons labels season 0 as specials.
     */
    private var season = 0
    // Durée en ms → « h:mm:ss » ou « m:ss ».
    fun fmt(ms: Long): String = (ms / 1000).let {
        // Example: 3725000 ms gives 3725 s and then "1:02:05"; 65000 ms gives "1:05".
        if (it >= 3600) String.format("%d:%02d:%02d", it / 3600, (it % 3600) / 60, it % 60)
        else String.format("%d:%02d", it / 60, it % 60)
    }

    // Position de reprise ; 0 si rien à reprendre ou si la lecture est presque finie.
    // Une durée de 1000 ms transmet la position en négatif.
    private fun resumeMs(h: Hist?): Long =
        if (h != null && h.dur > 0 && h.pos < h.dur * 0.95) { if (h.dur == 1000L) -h.pos else h.pos } else 0L

    private lateinit var episodesTitle: TextView
    private lateinit var seasonBar: LinearLayout
    private lateinit var seasonScroll: View
    private lateinit var episodeList: RecyclerView
    /**
     * Replaced by a new adapter on each showSeason call.
     */
    private var episodeAdapter: RecyclerView.Adapter<*>? = null
    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // Without a pending item the activity finishes and returns, leaving item uninitialized,
        // which onResume checks before touching it.
        item = Pending.item ?: return finish()
        val ctx = this
        val tv = Device.isTv(ctx)
        val root = FrameLayout(ctx).apply { setBackgroundColor(0xFF141414.toInt()) }
        val info = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(ctx, if (tv) 56 else 18), Ui.dp(ctx, if (tv) 36 else 20), Ui.dp(ctx, if (tv) 40 else 18), Ui.dp(ctx, 40))
            clipChildren = false
            clipToPadding = false
        }
        val scroll = ScrollView(ctx).apply {
            isVerticalScrollBarEnabled = false
            clipChildren = false; addView(info)
        }
        if (!tv) {
            // Poster height is the smaller of 240dp and 40% of the screen height, e.g. 480 px
            // against 400 px on a 1000 px screen at density 2 gives 400; the scroll view below is
            // offset by the same amount.
            val posterH = minOf(Ui.dp(ctx, 240), (resources.displayMetrics.heightPixels * 0.4f).toInt())
            root.addView(ImageView(ctx).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                setPadding(0, Ui.dp(ctx, 8), 0, Ui.dp(ctx, 8))
                Ui.image(this, item.poster, 800, 800, false, true)
            }, FrameLayout.LayoutParams(-1, posterH))
            root.addView(scroll, FrameLayout.LayoutParams(-1, -1).apply { topMargin = posterH })
        }

        info.addView(TextView(ctx).apply {
            text = Actions.affiche(ctx, item.title); textSize = if (tv) 32f else 24f
            setTextColor(0xFFFFFFFF.toInt()); typeface = Typeface.DEFAULT_BOLD
            maxLines = 2
        })
        val subInfo = TextView(ctx).apply { textSize = 15f; setTextColor(0xFFB3B3B3.toInt()); setPadding(0, Ui.dp(ctx, 6), 0, Ui.dp(ctx, 6)) }
        info.addView(subInfo)

        // Rangée horizontale de capsules de genres (au plus 5, libellés via Meta.genreLabel).
        val genreChips = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, 0, 0, Ui.dp(ctx, 12))
        }
        val plot = TextView(ctx).apply { textSize = 16f; setTextColor(0xFFE0E0E0.toInt()); setLineSpacing(0f, 1.15f) }
        val dirLine = TextView(ctx).apply { textSize = 14f; setTextColor(0xFFB3B3B3.toInt()); setPadding(0, Ui.dp(ctx, 8), 0, 0) }
        // Ligne d'affinité : pourquoi ce contenu est recommandé.
        val affLine = TextView(ctx).apply { textSize = 14f; setTextColor(0xFFB3B3B3.toInt()); maxLines = 2
            setPadding(0, 0, 0, Ui.dp(ctx, 8)); visibility = View.GONE }
        // Order under the title: affinity line, genre chips, plot, director line.
        info.addView(affLine)
        info.addView(genreChips)
        info.addView(plot, LinearLayout.LayoutParams(-1, -2))
        info.addView(dirLine)

        // Boutons en flux (FlowLayout) : Lecture en tête, les autres passent à la
        // ligne si la largeur manque.
        val buttons = FlowLayout(ctx, Ui.dp(ctx, 12), Ui.dp(ctx, 10)).apply { setPadding(0, Ui.dp(ctx, 18), 0, 0); clipChildren = false; clipToPadding = false }
        info.addView(buttons)
        // Same "KIND:id" key format that readState and the episode entries use for series, e.g.
        // "SERIES:42".
        val histKey = "${item.kind.name}:${item.id}"
        val h0 = Store.find(ctx, histKey)
        // The resume label needs a record with positive duration and a position under 95%, plus
        // one of: past 5 s, the 1000 ms duration case that resumeMs handles, or a series. Example:
        // duration 100000 and position 3000 gives the plain play label for a film but the resume
        // label for a series.
        play = addBtn(buttons, if (h0 != null && h0.dur > 0 && (h0.pos > 5000 || h0.dur == 1000L || item.kind == Kind.SERIES) && h0.pos < h0.dur * 0.95) "▶  ${resText(ctx, R.string.detail_btn_reprendre)}"
            else "▶  ${resText(ctx, R.string.accueil_btn_lecture)}", true) {
            // Series play through playEpisode in button mode, which ignores the index and uses the
            // etatBouton target; a tap does nothing until episodes have loaded.
            if (item.kind == Kind.SERIES) {
                if (curIdx >= 0 || eps.isNotEmpty()) playEpisode(curIdx.coerceAtLeast(0), bouton = true)
            } else Actions.open(this, item, listOf(item))
        }
        // Bande-annonce : recherche YouTube, remplacée par le lien de la fiche s'il existe.
        val trailerBtn = addBtn(buttons, "▶  ${resText(ctx, R.string.detail_btn_bande_annonce)}", false) { Actions.youtubeSearch(this, resText(this, R.string.detail_requete_trailer, item.title)) }
        // Shown only when there are at least two versions; the chosen one is opened alone with the
        // extra flag set to true.
        if (item.alts.size > 1) addBtn(buttons, "⌄  ${resText(ctx, R.string.detail_btn_versions, item.alts.size)}", false) { Actions.chooseVersion(this, item) { Actions.open(this, it, listOf(it), true) } }
        // Favori : l'item est normalisé sans ses versions alternatives (alts vidées).
        val favBtn = addBtn(buttons, "", false) {}
        fun updFav() = updateFavLabel(favBtn)
        updFav()
        favBtn.setOnClickListener { Actions.toggleFav(this, item.copy(alts = emptyList())); updFav() }
        // J'aime / J'aime pas : bascule les préférences de l'item ; retour visuel
        // via l'alpha des boutons.
        val taste = item.copy(alts = emptyList())
        val likeBtn = addBtn(buttons, "👍", false) {}
        val dislikeBtn = addBtn(buttons, "👎", false) {}
        updTaste(likeBtn, dislikeBtn)
        likeBtn.setOnClickListener {
            // Un J'aime marque aussi le titre et ses versions comme vus.
            if (Store.toggleLike(this, taste)) {
                for (v in listOf(item) + item.alts)
                    Seen.add(this, "${v.kind.name}:${v.id}", v.kind, v.title)
            }
            updTaste(likeBtn, dislikeBtn)
        }
        dislikeBtn.setOnClickListener { Store.toggleDislike(this, taste); updTaste(likeBtn, dislikeBtn) }

        // Texte d'attente, remplacé dès réception de la fiche détaillée.
        plot.text = resText(ctx, R.string.detail_chargement_fiche)
        // Hidden until applyInfo receives a non-empty cast.
        val castTitle = TextView(ctx).apply { text = resText(ctx, R.string.detail_distribution); textSize = 14f; setTextColor(0xFFB3B3B3.toInt())
            typeface = Typeface.DEFAULT_BOLD; setPadding(0, Ui.dp(ctx, 18), 0, Ui.dp(ctx, 8)); visibility = View.GONE }
        val castRow = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
        val castScroll = HorizontalScrollView(ctx).apply { isHorizontalScrollBarEnabled = false; addView(castRow) }
        info.addView(castTitle); info.addView(castScroll)
        episodesTitle = TextView(ctx).apply { text = resText(ctx, R.string.detail_episodes); textSize = 18f; setTextColor(0xFFFFFFFF.toInt())
            typeface = Typeface.DEFAULT_BOLD; setPadding(0, Ui.dp(ctx, 26), 0, Ui.dp(ctx, 4)); visibility = View.GONE }
        seasonBar = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; clipChildren = false; clipToPadding = false }
        seasonScroll = HorizontalScrollView(ctx).apply { isHorizontalScrollBarEnabled = false; clipChildren = false; clipToPadding = false
            setPadding(0, Ui.dp(ctx, 4), 0, Ui.dp(ctx, 8)); addView(seasonBar); visibility = View.GONE }
        // Nested scrolling is off so the list moves with the enclosing ScrollView instead of
        // scrolling on its own.
        episodeList = RecyclerView(ctx).apply { layoutManager = LinearLayoutManager(ctx); isNestedScrollingEnabled = false }
        info.addView(episodesTitle); info.addView(seasonScroll); info.addView(episodeList)

        // État initial immédiat avec ce qu'on a déjà ; la fiche le remplace à réception.
        val ratingLabel = if (item.rating > 0) "★ " + Fmt.nombre(item.rating, LangueApp.locale(ctx), 1) else null
        val genreText = Regions.catTitle(item.kind, item.cat)
        // First pass shows only the rating and the film or series label; applyInfo rebuilds it
        // with year and duration.
        subInfo.text = listOfNotNull(ratingLabel, resText(ctx, if (item.kind == Kind.SERIES) R.string.accueil_type_serie else R.string.accueil_type_film))
            .joinToString("  ·  ")
        // Category title serves as the genre source until the sheet supplies its own genres.
        if (genreText.isNotEmpty()) setGenres(genreChips, genreText)

        // Called at most once, on the UI thread. The item's own rating wins; the sheet's rating
        // string is used only when it parses as a number.
        fun applyInfo(i: Info) {
            val rate = ratingLabel ?: i.rating.toDoubleOrNull()?.let { "★ " + Fmt.nombre(it, LangueApp.locale(ctx), 1) }
            // Pas de durée vide ou commençant par « 0 » dans la ligne méta.
            val durLabel = i.duration.takeIf { it.isNotBlank() && !it.trim().startsWith("0") }
            val meta = listOfNotNull(rate, i.year.takeIf { it.isNotEmpty() }, durLabel,
                resText(ctx, if (item.kind == Kind.SERIES) R.string.accueil_type_serie else R.string.accueil_type_film)).joinToString("  ·  ")
            if (meta.isNotEmpty()) subInfo.text = meta
            if (i.genre.isNotEmpty()) setGenres(genreChips, i.genre)
            plot.text = i.plot.ifEmpty { resText(ctx, R.string.detail_pas_resume) }
            if (i.director.isNotEmpty()) dirLine.text = resText(ctx, R.string.detail_realisateur, i.director)
            if (i.trailer.isNotEmpty()) { trailerBtn.setOnClickListener { Actions.youtube(this, i.trailer) } }
            if (i.cast.isNotEmpty()) { castTitle.visibility = View.VISIBLE
                // At most 14 cast members are added, each as a chip with a 14dp right margin.
                i.cast.take(14).forEach { n -> castRow.addView(castChip(n), LinearLayout.LayoutParams(-2, -2).apply { rightMargin = Ui.dp(ctx, 14) }) }
                RowNav.bords(castRow) }
        }

        // On TV the scroll column takes two thirds of the width and the poster panel one third,
        // through weights 2 and 1.
        if (tv) {
            val posterPanel = FrameLayout(ctx).apply {
                addView(ImageView(ctx).apply {
                    scaleType = ImageView.ScaleType.FIT_CENTER; setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 24), Ui.dp(ctx, 28), Ui.dp(ctx, 24))
                    Ui.image(this, item.poster, 640, 960, true, true)
                }, FrameLayout.LayoutParams(-1, -1, Gravity.CENTER))
            }
            val wrap = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL
                addView(scroll, LinearLayout.LayoutParams(0, -1, 2f))
                addView(posterPanel, LinearLayout.LayoutParams(0, -1, 1f)) }

            root.addView(wrap, FrameLayout.LayoutParams(-1, -1))
        }
        setContentView(root)
        // Focus starts on the play button, so the first remote press acts on it.
        play.requestFocus()
        if (item.kind == Kind.SERIES) loadEpisodes()

        // Fiche détaillée et affinité chargées en arrière-plan, appliquées sur le thread UI.
        Thread {
            // Background priority keeps the fetches from competing with the UI thread.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND)
            var fail: Exception? = null
            // A failed sheet fetch keeps its exception for the error text below, while a failed
            // affinity fetch just leaves the line hidden.
            val info = try { Catalog.info(this, item) } catch (e: Exception) { fail = e; null }
            val aff = try { Profil.affinity(this, item) } catch (_: Exception) { null }
            runOnUiThread {
                if (aff != null) {
                    // With reasons, the text is the percentage followed by the reasons joined by "
                    // · ", e.g. 80 with two reasons.
                    affLine.text = when {
                        aff.reasons.isNotEmpty() ->
                            resText(ctx, R.string.detail_affinite_raisons, aff.percent, aff.reasons.joinToString(" · "))
                        else -> resText(ctx, R.string.detail_affinite, aff.percent)
                    }
                    affLine.visibility = View.VISIBLE
                }
                // The "no sheet" text shows when Catalog.info returned null without throwing, or
                // when Tor.explain returns null.
                if (info != null) applyInfo(info)
                else plot.text = fail?.let { Tor.explain(ctx, it, resText(ctx, R.string.detail_fiche_indispo)) }
                    ?: resText(ctx, R.string.detail_fiche_aucune)
            }
        }.start()
    }

    // Chip d'acteur : initiale en fond, photo chargée en arrière-plan par-dessus ;
    // un clic ouvre la page de l'acteur.
    private fun castChip(name: String): View {
        // Chip shows a circle 84dp wide over a name label 90dp wide.
        val ctx = this
        val size = Ui.dp(ctx, 84)
        val wrap = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
        }
        val initials = TextView(ctx).apply {
            // First character of the trimmed name, uppercased; a blank name shows "?".
            text = name.trim().firstOrNull()?.uppercase() ?: "?"
            textSize = 26f; setTextColor(0xFFFFFFFF.toInt())
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            // A corner radius of half the size turns the square background into a circle.
            background = Ui.rounded(ctx, 0xFF3A3A3D.toInt(), size / 2)
        }
        val photo = ImageView(ctx).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            clipToOutline = true
            // Oval outline plus clipToOutline crops the loaded photo to the same circle.
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(v: View, o: Outline) {
                    o.setOval(0, 0, v.width, v.height)
                }
            }
        }
        val circle = FrameLayout(ctx).apply {
            // Added first, so the photo, added second, draws over it and the initial stays visible
            // until an image loads.
            addView(initials, FrameLayout.LayoutParams(-1, -1))
            addView(photo, FrameLayout.LayoutParams(-1, -1))
        }
        val label = TextView(ctx).apply {
            text = name
            textSize = 12f; setTextColor(0xFFFFFFFF.toInt())
            maxLines = 2; gravity = Gravity.CENTER
            setPadding(0, Ui.dp(ctx, 6), 0, 0)
        }
        wrap.addView(circle, LinearLayout.LayoutParams(size, size))
        wrap.addView(label, LinearLayout.LayoutParams(Ui.dp(ctx, 90), -2))
        wrap.isFocusable = true; wrap.isClickable = true
        wrap.setPadding(Ui.dp(ctx, 6), Ui.dp(ctx, 6), Ui.dp(ctx, 6), Ui.dp(ctx, 6))
        wrap.background = Ui.focusBg(ctx, 0, 0xFF333333.toInt(), 12, 1)
        wrap.setOnClickListener {
            // Opens the browse screen in actor mode, passing the displayed name as the query.
            startActivity(Intent(ctx, BrowseActivity::class.java)
                .putExtra("kind", "ACTOR").putExtra("actor", name))
        }
        // Each chip looks up its own photo URL on a separate thread; a failed lookup leaves the
        // initial showing.
        Thread {
            val url = try { ActorPhoto.url(ctx, name) } catch (_: Exception) { null }
            // Requested at twice the circle size, e.g. 168 for an 84-pixel circle.
            if (url != null) runOnUiThread { Ui.image(photo, url, size * 2, size * 2) }
        }.start()
        return wrap
    }

    private fun loadEpisodes() {
        Thread {
            // A failed fetch becomes an empty list, so the episode section stays hidden.
            val list = try { Catalog.episodes(this, item.id) } catch (_: Exception) { emptyList() }
            runOnUiThread {
                eps = list
                if (eps.isEmpty()) return@runOnUiThread
                // Entry titles read like "Title · S1E3" and every entry shares the series history
                // key that readState looks up.
                entries = list.map { e -> Entry(e.url, "${item.title} · S${e.season}E${e.num}", "SERIES:${item.id}", item.poster, item.cat, Kind.SERIES, durMs = e.durMs) }
                // Starts on the season of the current episode, or else the season at firstIdx.
                // Example: seasons [0,0,1,1] with no history gives firstIdx 2 and season 1.
                readState(); season = (eps.getOrNull(curIdx) ?: eps[firstIdx()]).season
                // buildSeasons reads season to highlight its button, then showSeason lists that
                // season's episodes.
                buildSeasons(); showSeason(); refreshPlayLabel()
            }
        }.start()
    }

    override fun onResume() {
        super.onResume()
        // Guards the case where onCreate finished early without an item.
        if (!::item.isInitialized) return
        // Le rafraîchissement du bouton Reprendre repasse sur le thread principal,
        // avec un garde-fou isFinishing/isDestroyed.
        Sync.reprisesAFraiche(this, "fiche") {
            runOnUiThread {
                // Skipped if the callback arrives after the screen was closed or before the play
                // button exists.
                if (!::play.isInitialized || isFinishing || isDestroyed) return@runOnUiThread
                // For series the label is refreshed only when episodes are already loaded;
                // otherwise loadEpisodes will set it.
                if (item.kind == Kind.SERIES) { if (eps.isNotEmpty()) { readState(); refreshPlayLabel() } }
                else {
                    val h = Store.find(this, "${item.kind.name}:${item.id}")
                    // Same rule as the first label in onCreate, minus the series clause, since
                    // this branch only handles non-series items.
                    val resume = h != null && h.dur > 0 && (h.pos > 5000 || h.dur == 1000L) && h.pos < h.dur * 0.95
                    play.text = "▶  ${resText(this, if (resume) R.string.detail_btn_reprendre else R.string.accueil_btn_lecture)}"
                }
            }
        }
    }

    /**
     * Example: seasons [0,0,1] give 2; a list with only season 0 gives 0.
     */
    private fun firstIdx() = eps.indexOfFirst { it.season > 0 }.let { if (it < 0) 0 else it }
    private fun readState() { cur = Store.find(this, "SERIES:${item.id}"); curIdx = eps.indexOfFirst { it.url == cur?.url } }
    /**
     * Returns (last, next, target). With 10 episodes: curIdx 3 finished gives next and target 4;
     * curIdx 9 finished gives last and target firstIdx; curIdx 3 unfinished gives target 3; no
     * current episode gives firstIdx.
     */
    private fun etatBouton(): Triple<Boolean, Boolean, Int> {
        val h = cur; val idx = eps.getOrNull(curIdx)
        val fin = h != null && idx != null && SeriesFinies.finie(h.pos, h.dur)
        val last = fin && curIdx == eps.size - 1; val next = fin && !last
        return Triple(last, next, if (idx == null || last) firstIdx() else if (next) curIdx + 1 else curIdx)
    }

    /**
     * Leaves the label unchanged when the target index is outside eps, such as when the list is
     * empty.
     */
    private fun refreshPlayLabel() {
        val h = cur; val c = eps.getOrNull(curIdx); val (last, next, target) = etatBouton()
        val t = eps.getOrNull(target) ?: return
        val tag = "S${t.season} · E${t.num}"
        play.text = when {
            c == null -> "▶  ${resText(this, R.string.episode_btn_commencer, tag)}"
            last -> "↺  ${resText(this, R.string.episode_btn_revoir)}"
            next -> "▶  ${resText(this, R.string.episode_btn_suivant, tag)}"
            // The duration must exceed 1 for the resume label; otherwise a current episode falls
            // through to the next-episode label.
            h != null && h.pos > 0 && h.dur > 1 -> "▶  ${resText(this, R.string.episode_btn_reprendre, tag)}"
            else -> "▶  ${resText(this, R.string.episode_btn_suivant, tag)}"
        }
    }

    /**
     * Row taps pass their own index; the button passes bouton = true and plays the etatBouton
     * target instead.
     */
    private fun playEpisode(i: Int, bouton: Boolean = false) {
        val h = cur; val (last, next, avance) = etatBouton()
        val a = if (bouton) avance else i
        // Starts at 0 when the episode differs from the current one, when the last episode is
        // finished, or when the button moves to the next episode; otherwise it resumes, e.g. the
        // current episode at 30000 of 60000 ms resumes at 30000.
        Actions.play(this, entries, a, if (a != curIdx || last || (bouton && next)) 0 else resumeMs(h))
    }

    /**
     * One button per distinct season, in order of first appearance, highlighted as primary when it
     * matches season.
     */
    private fun buildSeasons() {
        if (eps.isEmpty()) return
        episodesTitle.visibility = View.VISIBLE; seasonScroll.visibility = View.VISIBLE
        episodeList.visibility = View.VISIBLE
        // La barre est reconstruite ; si elle avait le focus, on le rend à la saison choisie.
        val fromRibbon = seasonBar.hasFocus()
        seasonBar.removeAllViews()
        eps.map { it.season }.distinct().forEach { s ->
            val n = eps.count { it.season == s }
            // Season 0 shows only the episode count; other seasons show their number and count.
            val label = if (s == 0) resQuantityText(this, R.plurals.series_onglet_speciaux, n, n)
                        else resQuantityText(this, R.plurals.series_onglet_saison, n, s, n)
            val b = Ui.button(this, label, s == season)
            b.setSingleLine()
            b.setOnClickListener { season = s; buildSeasons(); showSeason() }
            seasonBar.addView(b, LinearLayout.LayoutParams(-2, -2).apply { rightMargin = Ui.dp(this@DetailActivity, 8) })
            // Posted so the focus request runs after the new button is attached.
            if (fromRibbon && s == season) b.post { b.requestFocus() }
        }
        RowNav.bords(seasonBar)
    }

    private fun showSeason() {
        // Adapter position p maps to eps index idxs[p], which also serves as the stable id.
        val idxs = eps.indices.filter { eps[it].season == season }
        val a = this
        episodeAdapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            init { setHasStableIds(true) }
            override fun getItemId(p: Int) = idxs[p].toLong()
            // Rows hold the poster at child 0 and a text column containing views with ids 101, 102
            // and 103, which onBindViewHolder looks up.
            override fun onCreateViewHolder(p: ViewGroup, t: Int): RecyclerView.ViewHolder {
                val ctx = p.context
                val row = LinearLayout(ctx).apply {
                    orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                    setPadding(Ui.dp(ctx, 10), Ui.dp(ctx, 8), Ui.dp(ctx, 12), Ui.dp(ctx, 8)); isFocusable = true; isClickable = true
                    background = Ui.focusBg(ctx, 0xFF1F1F1F.toInt(), 0xFF333333.toInt(), 8, 2)
                    layoutParams = RecyclerView.LayoutParams(-1, -2).apply { bottomMargin = Ui.dp(ctx, 6) }
                }
                val poster = ImageView(ctx).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    background = Ui.rounded(ctx, 0xFF2A2A2A.toInt(), 6)
                    clipToOutline = true
                }
                row.addView(poster, LinearLayout.LayoutParams(Ui.dp(ctx, 112), Ui.dp(ctx, 63)).apply { rightMargin = Ui.dp(ctx, 12) })
                val text = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
                text.addView(TextView(ctx).apply { id = 101; textSize = 16f; setTextColor(0xFFFFFFFF.toInt())
                    typeface = Typeface.DEFAULT_BOLD; maxLines = 2 })
                text.addView(TextView(ctx).apply { id = 102; textSize = 13f; setTextColor(0xFFB3B3B3.toInt()) })
                // Barre de progression de l'épisode en cours, sous le sous-titre.
                val barLp = { w: Int -> LinearLayout.LayoutParams(w, Ui.dp(ctx, 3)).apply { topMargin = Ui.dp(ctx, 5) } }
                val bar = View(ctx).apply { id = 103; setBackgroundColor(0xFFE50914.toInt()) }
                text.addView(bar, barLp(0)); row.addView(text, LinearLayout.LayoutParams(0, -2, 1f))
                return object : RecyclerView.ViewHolder(row) {}
            }
            override fun onBindViewHolder(h: RecyclerView.ViewHolder, p: Int) {
                val i = idxs[p]; val e = a.eps[i]; val ctx = h.itemView.context
                val row = h.itemView as ViewGroup
                (row.getChildAt(0) as ImageView).let {
                    // Requested at 224x126 dp, twice the 112x63 dp view size.
                    Ui.image(it, e.poster, Ui.dp(ctx, 224), Ui.dp(ctx, 126))
                }
                h.itemView.findViewById<TextView>(101)!!.text = "E${e.num}  ${e.title.ifBlank { resText(ctx, R.string.episode_titre_defaut, e.num) }}"
                val bar = h.itemView.findViewById<View>(103)!!
                // Position affichée seulement pour l'épisode courant entamé et pas encore vu.
                val herePos = if (cur != null && i == curIdx && cur!!.dur > 1 && cur!!.pos < cur!!.dur * 0.95) cur!!.pos else 0L
                // Cases are checked in order: episodes before the current one are seen; the
                // current one is seen at 95% or more, in progress with "position / duration" once
                // started, and up next otherwise. With no history, only eps index 0 is marked as
                // the one to watch.
                h.itemView.findViewById<TextView>(102)!!.text = when {
                    curIdx >= 0 && i < curIdx -> "✓ ${resText(ctx, R.string.episode_vu)}"
                    cur != null && i == curIdx && cur!!.dur > 1 && cur!!.pos >= cur!!.dur * 0.95 -> "✓ ${resText(ctx, R.string.episode_vu)}"
                    cur != null && i == curIdx && cur!!.dur > 1 && cur!!.pos > 0 -> "▶ ${resText(ctx, R.string.episode_en_cours, fmt(cur!!.pos), fmt(cur!!.dur))}"
                    i == curIdx -> resText(ctx, R.string.episode_a_voir_ensuite)
                    curIdx < 0 && i == 0 -> resText(ctx, R.string.episode_a_voir)
                    else -> ""
                }
                if (herePos > 0L) {
                    bar.visibility = View.VISIBLE
                    val full = Ui.dp(ctx, 112)
                    val lp = bar.layoutParams as LinearLayout.LayoutParams
                    // Width is the watched fraction of 112dp, at least 6dp. Example: 224 px full
                    // width at density 2 and 30000 of 60000 ms gives 112 px.
                    lp.width = ((full * herePos).toFloat() / cur!!.dur).toInt().coerceAtLeast(Ui.dp(ctx, 6))
                    bar.layoutParams = lp
                } else { bar.visibility = View.GONE }
                // Plays this row's episode, resuming only if it is the current one.
                h.itemView.setOnClickListener { a.playEpisode(i) }
            }
            override fun getItemCount() = idxs.size
        }
        episodeList.adapter = episodeAdapter
    }

    /**
     * Buttons are single-line and wrap as whole units inside the FlowLayout.
     */
    private fun addBtn(row: FlowLayout, label: String, primary: Boolean, onTap: () -> Unit): TextView {
        val b = Ui.button(this, label, primary).apply {
            setOnClickListener { onTap() }
            setSingleLine()
        }
        row.addView(b, ViewGroup.LayoutParams(-2, -2))
        return b
    }

    private fun chip(t: String): TextView = TextView(this).apply {
        text = t; textSize = 12f; setTextColor(0xFFFFFFFF.toInt())
        setPadding(Ui.dp(context, 12), Ui.dp(context, 5), Ui.dp(context, 12), Ui.dp(context, 5))
        // Translucent white, rounded background with radius 20 shared by every genre chip.
        background = Ui.rounded(this@DetailActivity, 0x33FFFFFF, 20)
    }

    /** Découpe les genres (« · » traité comme « , ») et affiche au plus 5
     *  capsules via Meta.genreLabel (libellé localisé). */
    private fun setGenres(row: LinearLayout, raw: String) {
        // Clearing first lets the sheet's genres replace the category-based chips instead of
        // adding to them.
        row.removeAllViews()
        Meta.splitGenres(raw.replace('·', ',')).take(5).forEach { g ->
            row.addView(chip(Meta.genreLabel(this, g)), LinearLayout.LayoutParams(-2, -2).apply { rightMargin = Ui.dp(this@DetailActivity, 8) })
        }
    }

    private fun updateFavLabel(b: TextView) {
        // The lookup uses the version-free copy, matching what the favourite toggle stores.
        val s = if (Store.isFav(this, item.copy(alts = emptyList()))) {
            "✓  ${resText(this, R.string.accueil_btn_dans_ma_liste)}"
        } else {
            "+  ${resText(this, R.string.accueil_btn_ma_liste)}"
        }
        b.text = s
    }

    private fun updTaste(like: TextView, dis: TextView) {
        // Full opacity marks the active choice and 0.45 the inactive one; both can be dim when
        // neither is set.
        like.alpha = if (Store.isLiked(this, item.copy(alts = emptyList()))) 1f else 0.45f
        dis.alpha = if (Store.isDisliked(this, item.copy(alts = emptyList()))) 1f else 0.45f
    }
}
