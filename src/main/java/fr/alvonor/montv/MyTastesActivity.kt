/*
 * Builds a screen that lists what the app has stored about the user's tastes: likes, dislikes, TV
 * ratings and habits, YouTube channels, declared preferences and watched titles. Each entry can be
 * removed or flipped, and the last profile change can be undone. onCreate builds the views and
 * calls reload, which runs build() on a worker thread and hands the resulting Line list to show()
 * on the UI thread. Tapping an Entry opens confirm(), whose buttons run removeLine or swap on a
 * worker thread. Each of those writes through Store, Profil or Seen, calls Store.profilChanged and
 * reloads with the tapped position so TV focus can land near it.
 */
package fr.alvonor.montv

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * « Mes goûts » : l'inventaire de ce que l'appli a retenu des goûts de l'utilisateur, et la
 * main pour le corriger.
 */
class MyTastesActivity : LbcActivity() {

    /**
     * Chooses both the dialog wording in confirm and the storage that removeLine clears for an
     * entry.
     */
    private enum class Act { LIKED, DISLIKED, TV_RATE, TV_FOLLOW, YT_CHAN, YT_REJECTED, DECLARED, SEEN }

    /**
     * Each subclass maps to one adapter view type; only Entry and Btns rows can receive focus.
     */
    private sealed class Line
    private class Header(val text: String) : Line()
    private class Info(val text: String) : Line()
    private class Btns(val undoLabel: String?) : Line()
    private object Empty : Line()
    /**
     * keys are the storage keys acted on: a SEEN entry may hold several keys of one VOD group, and
     * a YT_REJECTED entry holds none.
     */
    private class Entry(val label: String, val act: Act, val keys: List<String>) : Line()

    private lateinit var rv: RecyclerView
    private lateinit var loading: TextView
    private val adapter = Adapter()
    /**
     * Set in onCreate before any view is built; it selects the larger text sizes and enables the
     * focus placement in show().
     */
    private var tv = false
    /**
     * Lets the first onResume skip a reload, because onCreate has already started one.
     */
    private var first = true
    /**
     * Generation counter: each reload increments it, and a background build is displayed only if
     * its number still equals gen, so a slower older build cannot overwrite a newer one.
     */
    private var gen = 0

    private fun px(d: Int) = Ui.dp(this, d)

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        tv = Device.isTv(this)
        hideSystemBars()
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(px(if (tv) 36 else 14), px(if (tv) 20 else 10), px(if (tv) 36 else 14), px(if (tv) 20 else 10))
        }
        root.addView(TextView(this).apply {
            text = s(context, R.string.accueil_reg_mes_gouts)
            textSize = if (tv) 26f else 22f
            setTextColor(Color.WHITE)
            typeface = Typeface.DEFAULT_BOLD
        })
        root.addView(TextView(this).apply {
            text = s(context, R.string.mytastes_aide)
            textSize = 13f
            setTextColor(0xFFB3B3B3.toInt())
        })
        // The list starts GONE and shares a FrameLayout slot with the loading label until show()
        // swaps their visibility.
        rv = RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(this@MyTastesActivity)
            adapter = this@MyTastesActivity.adapter
            clipToPadding = false
            overScrollMode = View.OVER_SCROLL_NEVER
            // No item animator, so the full rebind after notifyDataSetChanged appears without
            // animation.
            itemAnimator = null
            setPadding(0, px(6), 0, px(16))
            visibility = View.GONE
        }
        loading = TextView(this).apply {
            text = s(context, R.string.ecran_chargement)
            textSize = 16f
            setTextColor(0xFFB3B3B3.toInt())
            gravity = Gravity.CENTER
        }
        val slot = FrameLayout(this).apply {
            addView(rv, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            addView(loading, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        }
        // Zero height with weight 1 makes the slot take all the height left below the title and
        // help text.
        root.addView(slot, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f).apply {
            topMargin = px(8)
        })
        setContentView(FrameLayout(this).apply {
            setBackgroundColor(0xFF141414.toInt())
            addView(root, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        })
        // On TV, focus position 0 lands on the first focusable line, which is the Btns row at
        // index 2 after the first Header and Info.
        reload(0)
    }

    override fun onResume() {
        super.onResume()
        // Au premier passage, onCreate vient de tout bâtir. À chaque retour, la liste peut
        // être périmée : on la refait en gardant la position de défilement.
        if (first) { first = false } else reload(-1)
    }

    /**
     * Reapplied from onWindowFocusChanged, so the bars are hidden again whenever the window
     * regains focus, for instance after the confirm dialog closes.
     */
    private fun hideSystemBars() {
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) hideSystemBars()
    }

    /** (Re)construit l'inventaire en tâche de fond. [focusPos] : ligne sur laquelle poser le
     *  focus une fois affichée (-1 = on ne touche pas au focus). */
    private fun reload(focusPos: Int) {
        // The captured generation is compared with gen when the result comes back on the UI
        // thread.
        val g = ++gen
        Thread {
            // Any Throwable becomes a two-line error list naming the exception class, so the
            // screen still leaves the loading state.
            val lines = try { build() } catch (t: Throwable) {
                listOf(Header(s(this, R.string.ecran_lecture_impossible)),
                    Info(s(this, R.string.mytastes_lecture_erreur, t.javaClass.simpleName)))
            }
            runOnUiThread {
                if (isFinishing || isDestroyed || g != gen) return@runOnUiThread
                show(lines, focusPos)
            }
        }.start()
    }

    /**
     * Records the first visible row and its top offset before swapping the data, then restores
     * them so a rebuild keeps the viewport in place. Example: if row 30 was at the top and the
     * list shrank to 25 lines, it scrolls to row 24 with the same offset.
     */
    private fun show(lines: List<Line>, focusPos: Int) {
        val lm = rv.layoutManager as LinearLayoutManager
        // While the list is still hidden (first display) firstPos stays -1 and no scroll is
        // restored.
        val firstPos = if (rv.visibility == View.VISIBLE) lm.findFirstVisibleItemPosition() else -1
        val top = if (firstPos >= 0) (lm.findViewByPosition(firstPos)?.top ?: 0) else 0
        adapter.lines = lines
        adapter.notifyDataSetChanged()
        loading.visibility = View.GONE
        rv.visibility = View.VISIBLE
        if (firstPos >= 0 && lines.isNotEmpty()) lm.scrollToPositionWithOffset(firstPos.coerceAtMost(lines.size - 1), top)
        // Focus is moved only on TV and only for non-negative positions; onResume passes -1 to
        // leave focus alone.
        if (tv && focusPos >= 0) focusLine(lines, focusPos)
    }

    private fun isFocusable(l: Line) = l is Entry || l is Btns

    /** Après une réorganisation, le focus saute sur la première ligne utile À PARTIR de la
     *  position de la ligne supprimée (ou la précédente si l'on était en bas de liste). On le
     *  pose sur le TextView à l'intérieur du wrapper de bouton. */
    private fun focusLine(lines: List<Line>, pos: Int) {
        var target = -1
        // Forward search from pos. Example: pos 5 in a list whose next Entry is at 7 picks 7.
        for (i in pos.coerceAtLeast(0) until lines.size) { if (isFocusable(lines[i])) { target = i; break } }
        if (target < 0) {
            // Backward search from just before pos, clamped to the list end. Example: size 10 and
            // pos 12 scan from 9 down to 0.
            for (i in pos.coerceAtMost(lines.size) - 1 downTo 0) { if (isFocusable(lines[i])) { target = i; break } }
        }
        // A list with no Entry or Btns row leaves focus unchanged.
        if (target < 0) return
        tryFocus(target, 4)
    }

    /**
     * After notifyDataSetChanged the holder may not be laid out yet, so the lookup is posted. If
     * it is still missing, it scrolls there and retries every 60 ms until tries runs out: starting
     * at 4 gives at most five attempts.
     */
    private fun tryFocus(t: Int, tries: Int) {
        rv.post {
            if (isFinishing || isDestroyed) return@post
            val holder = rv.findViewHolderForAdapterPosition(t)
            val v = holder?.itemView
            if (v != null) {
                // A Btns row is a FlowLayout, so focus goes to its first child, the personalise
                // button.
                val ft = if (v is FlowLayout) v.getChildAt(0) else v
                if (ft != null) ft.requestFocus()
            } else if (tries > 0) {
                rv.scrollToPosition(t)
                rv.postDelayed({ tryFocus(t, tries - 1) }, 60)
            }
        }
    }

    /**
     * Runs on the worker thread and returns the sections in a fixed order: portrait, likes,
     * dislikes, TV, YouTube, declared, seen. Each section is a Header with a count followed by its
     * Entry lines or a single Empty.
     */
    private fun build(): List<Line> {
        val ctx = this
        val out = ArrayList<Line>()
        // Likes and dislikes are shown in the reverse of the order Store returns them.
        val likes = Store.likes(ctx).toList().asReversed()
        val dislikes = Store.dislikes(ctx).toList().asReversed()
        // Only VOD and SERIES history feeds titles and the seen list; putIfAbsent keeps the first
        // Hist met for each key.
        val hist = Store.history(ctx).filter { it.kind == Kind.VOD || it.kind == Kind.SERIES }
        val histByKey = HashMap<String, Hist>()
        for (hi in hist) histByKey.putIfAbsent(hi.key, hi)
        val seenKeys = Seen.keys(ctx)

        // Limits the catalog scan to keys that will be displayed; keys take the form KIND:id, as
        // the loops below build them.
        val neededKeys = HashSet<String>().apply { addAll(likes); addAll(dislikes); addAll(seenKeys); addAll(histByKey.keys) }
        val catTitle = HashMap<String, String>()
        // When the catalog is not ready catTitle stays empty, and titles fall back to the history
        // title or the removed-title string.
        if (neededKeys.isNotEmpty() && Catalog.ready) {
            for (v in Catalog.vod) { val k = "${v.kind.name}:${v.id}"; if (k in neededKeys) catTitle[k] = Catalog.displayTitle(v.title) }
            for (s in Catalog.series) { val k = "${s.kind.name}:${s.id}"; if (k in neededKeys) catTitle[k] = Catalog.displayTitle(s.title) }
        }

        out += Header(s(ctx, R.string.mytastes_h_compris))
        // A failing portrait is replaced by the unavailable text instead of aborting the whole
        // build.
        val portrait = try { Profil.portrait(this@MyTastesActivity).text(this@MyTastesActivity) }
        catch (e: Exception) { s(ctx, R.string.mytastes_portrait_indispo) }
        out += Info("$portrait\n\n${Profil.storage(ctx)}")
        // A null undoLabel means the Btns row shows no undo button.
        out += Btns(Profil.lastLabel(ctx))

        out += Header(s(ctx, R.string.mytastes_h_aimes, "👍", likes.size))
        if (likes.isEmpty()) out += Empty else likes.forEach {
            out += Entry(titleOf(ctx, catTitle, histByKey, it), Act.LIKED, listOf(it))
        }
        out += Header(s(ctx, R.string.mytastes_h_ecartes, "👎", dislikes.size))
        if (dislikes.isEmpty()) out += Empty else dislikes.forEach {
            out += Entry(titleOf(ctx, catTitle, histByKey, it), Act.DISLIKED, listOf(it))
        }
        val tvRows = ArrayList<Line>()
        // Rows with pos equal to neg are dropped, since neither thumb applies. A key such as r:abc
        // yields kind abc, and the entry carries both r:abc and v:abc so that forgetting clears
        // both.
        Profil.rows(ctx, "r:").filter { it.pos != it.neg }
            .sortedByDescending { it.last }
            .forEach { row ->
                val kind = row.key.substring(2)
                val label = row.txt.ifEmpty { kind }
                tvRows += Entry(
                    "${if (row.pos > row.neg) "👍" else "👎"} $label",
                    Act.TV_RATE,
                    listOf("r:$kind", "v:$kind")
                )
            }
        // Follow habits are sorted by days first, then by the last field, both descending.
        Profil.rows(ctx, "p:")
            .sortedWith(compareByDescending<Profil.Row> { it.days }.thenByDescending { it.last })
            .forEach { row ->
                val label = row.txt.ifEmpty { row.key.substring(2) }
                tvRows += Entry(
                    n(ctx, R.plurals.mytastes_suivi_jours, row.days, label, row.days),
                    Act.TV_FOLLOW,
                    listOf(row.key)
                )
            }
        out += Header(s(ctx, R.string.mytastes_h_tele, tvRows.size))
        if (tvRows.isEmpty()) out += Empty else out.addAll(tvRows)

        val ytRows = ArrayList<Line>()
        // Pos and neg are rounded to whole numbers for display.
        Profil.rows(ctx, "y:").sortedByDescending { it.last }.forEach { row ->
            val label = row.txt.ifEmpty { row.key.substring(2) }
            ytRows += Entry(
                "$label · 👍 ${Math.round(row.pos)} · 👎 ${Math.round(row.neg)}",
                Act.YT_CHAN,
                listOf(row.key)
            )
        }
        val rejected = Store.ytRejected(ctx).size
        // All rejected videos collapse into one entry with no keys; removing it clears the whole
        // rejected list.
        if (rejected > 0) ytRows += Entry(s(ctx, R.string.mytastes_yt_ecartees, rejected), Act.YT_REJECTED, emptyList())
        out += Header("YouTube · ${ytRows.size}")
        if (ytRows.isEmpty()) out += Empty else out.addAll(ytRows)

        val declared = ArrayList<Line>()
        // Genres are sorted case-insensitively by their text, or by their key when the text is
        // empty.
        Profil.rows(ctx, "G:").sortedBy { it.txt.ifEmpty { it.key }.lowercase() }.forEach { row ->
            val genre = row.txt.ifEmpty { row.key.substring(2) }
            val nom = Meta.genreLabel(ctx, genre)
            declared += Entry(
                if (isLiked(row)) s(ctx, R.string.mytastes_decl_genre_aime, nom)
                else s(ctx, R.string.mytastes_decl_genre_aime_pas, nom),
                Act.DECLARED,
                listOf(row.key)
            )
        }
        // Rows are sorted by numeric suffix; a non-numeric suffix sorts as 99, after the real
        // codes.
        Profil.rows(ctx, "E:").sortedBy { it.key.substring(2).toIntOrNull() ?: 99 }.forEach { row ->
            val code = row.key.substring(2).toIntOrNull()
            // Only codes 0 to 5 go through eraName; other values fall back to the row text or the
            // raw suffix.
            val nom = code?.takeIf { it in 0..5 }?.let { Profil.eraName(ctx, it) }
                ?: row.txt.ifEmpty { row.key.substring(2) }
            declared += Entry(
                if (isLiked(row)) s(ctx, R.string.mytastes_decl_age_aime, nom)
                else s(ctx, R.string.mytastes_decl_age_aime_pas, nom),
                Act.DECLARED,
                listOf(row.key)
            )
        }
        Profil.rows(ctx, "t:").sortedBy { it.key.substring(2).toIntOrNull() ?: 99 }.forEach { row ->
            val code = row.key.substring(2).toIntOrNull()
            // Unlike eras, any integer code is passed to TvKinds.nom.
            val nom = code?.let { TvKinds.nom(ctx, it) } ?: row.txt.ifEmpty { row.key.substring(2) }
            declared += Entry(
                if (isLiked(row)) s(ctx, R.string.mytastes_decl_tele_aime, nom)
                else s(ctx, R.string.mytastes_decl_tele_aime_pas, nom),
                Act.DECLARED,
                listOf(row.key)
            )
        }
        out += Header(s(ctx, R.string.mytastes_h_declarees, declared.size))
        if (declared.isEmpty()) out += Empty else out.addAll(declared)

        // Les vus : d'abord ceux de l'historique, puis les vus isolés triés par titre, les
        // épisodes VOD d'un même groupe réunis sur une seule ligne.
        val historyKeys = HashSet<String>().apply { addAll(histByKey.keys); addAll(likes); addAll(dislikes) }
        // History keys come first, in history order, followed by seen keys that are neither in
        // history nor liked or disliked. A seen key that is liked but absent from history
        // therefore does not appear in this section.
        val seenOnly = ArrayList<String>(histByKey.keys.size + seenKeys.size)
        for (h in hist) if (histByKey.containsKey(h.key)) seenOnly += h.key
        seenOnly += seenKeys.filter { it !in historyKeys }
            .sortedWith(compareBy { titleOf(ctx, catTitle, histByKey, it).lowercase() })

        // Insertion order keeps each group where its first key appeared.
        val grouped = LinkedHashMap<String, ArrayList<String>>()
        for (k in seenOnly) {
            val group = if (k.startsWith("VOD:")) {
                // A VOD key with a catalog group is filed under g plus the group id. Example: if
                // VOD:123 belongs to group 7, it is filed under g:7. A null or failing lookup
                // leaves the key alone in its own group.
                val gid = try { Catalog.groupOf(k.substring(4)) } catch (e: Exception) { null }
                if (gid != null) "g:${gid.id}" else k
            } else k
            grouped.getOrPut(group) { ArrayList<String>(1) } += k
        }
        val seenRows = ArrayList<Line>(grouped.size)
        for (group in grouped.values) {
            // Premier titre connu dans le groupe.
            val t = group.firstNotNullOfOrNull { titleOrNull(catTitle, histByKey, it) }
                ?: s(ctx, R.string.mytastes_titre_retire)
            // A key counts as in progress when its duration exceeds 1 and its position is below 95
            // percent. Example: with dur 1000 the threshold is 950, so pos 900 is in progress.
            val progress = group.any { k ->
                val hi = histByKey[k]; hi != null && hi.dur > 1L && hi.pos < hi.dur * 0.95
            }
            seenRows += Entry(
                if (progress) s(ctx, R.string.mytastes_vu_en_cours, t) else t,
                Act.SEEN,
                group
            )
        }
        out += Header(s(ctx, R.string.mytastes_h_vus, seenRows.size))
        if (seenRows.isEmpty()) out += Empty else out.addAll(seenRows)
        return out
    }

    /**
     * The catalog title wins; otherwise the history title is used, cut before the first " · "
     * separator.
     */
    private fun titleOrNull(catTitle: HashMap<String, String>, histByKey: HashMap<String, Hist>, k: String): String? =
        catTitle[k] ?: histByKey[k]?.let { Catalog.displayTitle(it.title.substringBefore(" · ")) }

    private fun titleOf(ctx: Context, catTitle: HashMap<String, String>, histByKey: HashMap<String, Hist>, k: String): String =
        titleOrNull(catTitle, histByKey, k) ?: s(ctx, R.string.mytastes_titre_retire)

    /**
     * Ties count as not liked, so the dislike wording is used.
     */
    private fun isLiked(row: Profil.Row) = row.pos > row.neg

    /**
     * Picks the button and explanation for the entry's act. The positive button removes the entry,
     * and only LIKED or DISLIKED entries get a neutral button that flips the opinion.
     */
    private fun confirm(e: Entry, pos: Int) {
        val ctx = this
        val (btn, msg) = when (e.act) {
            Act.LIKED -> s(ctx, R.string.mytastes_btn_retirer_avis) to s(ctx, R.string.mytastes_effet_aime)
            Act.DISLIKED -> s(ctx, R.string.mytastes_btn_retirer_avis) to s(ctx, R.string.mytastes_effet_aime_pas)
            Act.TV_RATE -> s(ctx, R.string.mytastes_btn_retirer_avis) to s(ctx, R.string.mytastes_effet_tele_avis)
            Act.TV_FOLLOW -> s(ctx, R.string.mytastes_btn_oublier_habitude) to s(ctx, R.string.mytastes_effet_tele_suivi)
            Act.YT_CHAN -> s(ctx, R.string.mytastes_btn_oublier_avis_chaine) to s(ctx, R.string.mytastes_effet_yt_chaine, "👍", "👎")
            Act.YT_REJECTED -> s(ctx, R.string.mytastes_btn_reproposer) to s(ctx, R.string.mytastes_effet_yt_ecartees)
            Act.DECLARED -> s(ctx, R.string.mytastes_btn_retirer_preference) to s(ctx, R.string.mytastes_effet_declaree)
            Act.SEEN -> s(ctx, R.string.mytastes_btn_jamais_vu) to s(ctx, R.string.mytastes_effet_vu)
        }
        val b = AlertMolette(ctx, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(e.label)
            .setMessage(msg)
            .setPositiveButton(btn) { _, _ -> removeLine(e, pos) }
            .setNegativeButton(s(ctx, R.string.commun_annuler), null)
        if (e.act == Act.LIKED) b.setNeutralButton(s(ctx, R.string.mytastes_btn_passer_en, "👎")) { _, _ -> swap(e, pos, like = false) }
        if (e.act == Act.DISLIKED) b.setNeutralButton(s(ctx, R.string.mytastes_btn_passer_en, "👍")) { _, _ -> swap(e, pos, like = true) }
        b.show()
    }

    /** Fait passer une entrée aimée en écartée, ou l'inverse. */
    private fun swap(e: Entry, pos: Int, like: Boolean) {
        // Writes run off the UI thread. Any exception turns into a failure toast, and the list is
        // reloaded at pos either way.
        Thread {
            val ok = try {
                for (k in e.keys) Store.setTaste(this, k, like)
                Store.profilChanged(this)
                true
            } catch (ex: Exception) { false }
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                Actions.toast(
                    this,
                    if (ok) s(this, R.string.mytastes_toast_passe_en, if (like) "👍" else "👎")
                    else s(this, R.string.mytastes_toast_modif_impossible)
                )
                reload(pos)
            }
        }.start()
    }

    /**
     * Dispatches on act to the matching storage, then notifies the profile change. A thrown
     * exception skips the rest and reports failure, but the list is still reloaded.
     */
    private fun removeLine(e: Entry, pos: Int) {
        Thread {
            val ok = try {
                when (e.act) {
                    Act.LIKED, Act.DISLIKED -> for (k in e.keys) Store.clearTaste(this, k)
                    // Profil entries are forgotten in one call with all their keys, for example
                    // both r and v keys of a TV rating.
                    Act.TV_RATE, Act.TV_FOLLOW, Act.YT_CHAN, Act.DECLARED -> Profil.forget(this, e.keys)
                    Act.YT_REJECTED -> Store.ytClearRejected(this)
                    Act.SEEN -> {
                        // Un groupe « vu » efface historique, avis et marque de vu.
                        for (k in e.keys) { Store.removeHistory(this, k); Store.clearTaste(this, k); Seen.remove(this, k) }
                    }
                }
                Store.profilChanged(this)
                // Les vus retirés sont aussi envoyés à la synchro.
                if (e.act == Act.SEEN) Sync.positionsEnvoyer(this, true)
                true
            } catch (ex: Exception) { false }
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                Actions.toast(this, if (ok) s(this, R.string.mytastes_toast_retire) else s(this, R.string.mytastes_toast_retrait_impossible))
                reload(pos)
            }
        }.start()
    }

    /** Annule la dernière modification des signaux. */
    private fun undoLast() {
        Thread {
            // back is the label of the undone change, or null when nothing was undone or the call
            // failed.
            val back = try { Profil.undoLast(this) } catch (e: Exception) { null }
            // A failing profile notification is ignored, so the toast and reload still happen.
            try { Store.profilChanged(this) } catch (e: Exception) { }
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                Actions.toast(this, back?.let { s(this, R.string.mytastes_toast_annule, it) } ?: s(this, R.string.mytastes_toast_rien_annuler))
                // Position 2 is the Btns row holding the undo button, so TV focus returns to it.
                reload(2)
            }
        }.start()
    }

    /**
     * View types 0 to 4 are Header, Info, Empty, Btns and Entry; onCreateViewHolder styles by type
     * and onBindViewHolder fills by Line subclass.
     */
    private inner class Adapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var lines: List<Line> = emptyList()
        override fun getItemCount() = lines.size
        override fun getItemViewType(position: Int) = when (lines[position]) {
            is Header -> 0; is Info -> 1; is Empty -> 2; is Btns -> 3; is Entry -> 4
        }
        override fun onCreateViewHolder(parent: ViewGroup, type: Int): RecyclerView.ViewHolder {
            val v: View = when (type) {
                0 -> TextView(this@MyTastesActivity).apply {
                    textSize = if (tv) 19f else 17f
                    typeface = Typeface.DEFAULT_BOLD
                    setTextColor(Color.WHITE)
                    setPadding(px(4), px(20), px(4), px(6))
                    layoutParams = RecyclerView.LayoutParams(-1, -2)
                }
                1 -> TextView(this@MyTastesActivity).apply {
                    textSize = if (tv) 15f else 14f
                    setTextColor(0xFFE5E5E5.toInt())
                    setLineSpacing(0f, 1.1f)
                    setPadding(px(4), px(4), px(4), px(4))
                    layoutParams = RecyclerView.LayoutParams(-1, -2)
                }
                2 -> TextView(this@MyTastesActivity).apply {
                    text = s(context, R.string.mytastes_aucun)
                    textSize = 14f
                    setTextColor(0xFFB3B3B3.toInt())
                    setPadding(px(14), px(6), px(14), px(6))
                    layoutParams = RecyclerView.LayoutParams(-1, -2)
                }
                // The two spacing values set the gap between the buttons in the row.
                3 -> FlowLayout(this@MyTastesActivity, px(10), px(10)).apply {
                    setPadding(px(4), px(8), px(4), px(8))
                    layoutParams = RecyclerView.LayoutParams(-1, -2)
                }
                else -> TextView(this@MyTastesActivity).apply {
                    textSize = if (tv) 17f else 16f
                    setTextColor(Color.WHITE)
                    minHeight = px(48)
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(px(14), px(8), px(14), px(8))
                    // Entry rows are focusable and clickable so a D-pad can select them on TV.
                    isFocusable = true; isClickable = true
                    background = Ui.focusBg(context, 0xFF1F1F1F.toInt(), 0xFF3A3A3A.toInt(), 6, 3)
                    layoutParams = RecyclerView.LayoutParams(-1, -2).apply {
                        setMargins(0, px(3), 0, px(3))
                    }
                }
            }
            // A bare holder is enough because binding reads and casts itemView directly.
            return object : RecyclerView.ViewHolder(v) {}
        }
        override fun onBindViewHolder(h: RecyclerView.ViewHolder, position: Int) {
            when (val l = lines[position]) {
                is Header -> (h.itemView as TextView).text = l.text
                is Info -> (h.itemView as TextView).text = l.text
                is Empty -> {}
                is Btns -> {
                    val box = h.itemView as FlowLayout
                    // Recycled Btns views are cleared first, otherwise each bind would add more
                    // buttons.
                    box.removeAllViews()
                    box.addView(Ui.button(this@MyTastesActivity, s(this@MyTastesActivity, R.string.mytastes_btn_personnaliser), true).apply {
                        setOnClickListener { startActivity(Intent(this@MyTastesActivity, TasteActivity::class.java)) }
                    })
                    l.undoLabel?.let { label ->
                        box.addView(Ui.button(this@MyTastesActivity, s(this@MyTastesActivity, R.string.mytastes_btn_annuler_dernier, label), false).apply {
                            setOnClickListener { undoLast() }
                        })
                    }
                }
                is Entry -> {
                    (h.itemView as TextView).apply {
                        text = l.label
                        // The position is read when the click happens, so it matches the current
                        // list and is passed on to reload for focus placement.
                        setOnClickListener { confirm(l, h.bindingAdapterPosition) }
                    }
                }
            }
        }
    }
}
