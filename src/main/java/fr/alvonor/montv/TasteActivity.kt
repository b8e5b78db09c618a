/*
 * Declares the ordered taste groups, each bundling an emoji, a label, a description, genre names,
 * optional aliases and string resources. GROUP_SETS folds each group's genres and aliases through
 * TvKinds.fold into one set, keeping the same order, so index i of both lists refers to the same
 * group.
 */
/*
 * Runs a card-by-card taste quiz in which each card is answered like (1), dislike (-1) or
 * don't-know (0) by buttons, a horizontal swipe or the D-pad. Every answer is appended to `shown`,
 * and pick() chooses the next card by counting those answers per theme, so the history alone
 * drives the position in every list. Genre cards come first. A background thread started at the
 * end of onCreate loads the persistent profile, waits for Catalog.ready and publishes the film and
 * series pools in `prep`. Until then pick() serves age and TV cards, or a waiting card that
 * showNext() polls. finishAll() passes the non-zero answers to applyAnswers() on another thread,
 * which writes them to Profil and Store before the activity finishes with RESULT_OK.
 */
package fr.alvonor.montv

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import kotlin.math.abs

/**
 * GROUP_SETS is built by position from this list, so reordering or removing entries shifts the
 * index of every set after it.
 */
val GROUPS = listOf(
    Grp("💥", "Action et aventure", "Courses-poursuites, héros et grands voyages", listOf("Action", "Aventure"), titleRes = R.string.taste_g_action_titre, lineRes = R.string.taste_g_action_ligne),
    Grp("🚀", "Science-fiction et fantastique", "Futur, espace, magie et créatures", listOf("Science-Fiction", "Fantastique"), listOf("Sci-Fi", "Fantasy"), titleRes = R.string.taste_g_scifi_titre, lineRes = R.string.taste_g_scifi_ligne),
    Grp("😂", "Comédie", "Des films pour rire", listOf("Comédie"), titleRes = R.string.taste_g_comedie_titre, lineRes = R.string.taste_g_comedie_ligne),
    Grp("❤️", "Romance", "Les histoires d'amour", listOf("Romance"), titleRes = R.string.taste_g_romance_titre, lineRes = R.string.taste_g_romance_ligne),
    Grp("🎭", "Drame", "Des histoires fortes et touchantes", listOf("Drame"), titleRes = R.string.taste_g_drame_titre, lineRes = R.string.taste_g_drame_ligne),
    Grp("🔪", "Thriller et policier", "Enquêtes, suspense et tension", listOf("Thriller", "Crime", "Mystère"), titleRes = R.string.taste_g_thriller_titre, lineRes = R.string.taste_g_thriller_ligne),
    Grp("👻", "Horreur", "Frissons, peur et épouvante", listOf("Horreur"), titleRes = R.string.taste_g_horreur_titre, lineRes = R.string.taste_g_horreur_ligne),
    Grp("🧸", "Animation et films en famille", "Dessins animés et films pour toute la famille", listOf("Animation", "Familial"), titleRes = R.string.taste_g_animation_titre, lineRes = R.string.taste_g_animation_ligne),
    Grp("🌍", "Documentaires", "Nature, histoire, société, voyages", listOf("Documentaire"), titleRes = R.string.taste_g_docs_titre, lineRes = R.string.taste_g_docs_ligne),
    Grp("⚔️", "Guerre et histoire", "Grandes batailles et récits du passé", listOf("Guerre", "Histoire"), listOf("War"), titleRes = R.string.taste_g_guerre_titre, lineRes = R.string.taste_g_guerre_ligne),
    Grp("🤠", "Western", "Cow-boys, grands espaces et duels", listOf("Western"), titleRes = R.string.taste_g_western_titre, lineRes = R.string.taste_g_western_ligne),
)
/** Folded genres and aliases of each group, in the order of [GROUPS]. */
private val GROUP_SETS: List<Set<String>> = GROUPS.map { g ->
    (g.genres + g.alias).map { TvKinds.fold(it) }.toSet()
}

// ── TasteActivity ───────────────────────────────────────────────────────────
// Les cartes pour entraîner les suggestions : genres, puis films, séries, âge et
// cartes-TV. Alimente le profil (Profil.declare / Profil.likeCatalog) à la fin.
class TasteActivity : LbcActivity() {

    // Pools préparés en tâche de fond.
    private class Prep(val films: List<Card>, val series: List<Card>)

    // Préparation de la file en tâche de fond (lancée au montage de l'écran).
    @Volatile private var prep: Prep? = null
    /**
     * Kept so onDestroy can interrupt the worker while it sleeps in its catalogue polling loop.
     */
    private var prepThread: Thread? = null
    @Volatile private var stopped = false
    // La première carte est posée au premier layout de la zone.
    private var started = false
    // L'attente de la préparation a trop duré : on continue sans catalogue (NOPREP).
    private var gaveUp = false
    /**
     * Set by answer() for the length of the exit animation and cleared by bind(), so a second
     * answer, a back or a touch cannot hit a card that is leaving.
     */
    private var busy = false
    /**
     * True on a TV device; it selects text sizes and paddings, D-pad handling on root instead of
     * focusable buttons, and the key hint row.
     */
    private var tv = false
    // La carte courante : sert à la recolorer quand le profil persistant arrive.
    private var cur: Card? = null
    // Le profil persistant a été chargé : on peut lire une réponse déjà donnée.
    @Volatile private var profilReady = false
    // Des cartes ont été servies avant la préparation : l'âge et la TV passent alors
    // avant les films et les séries.
    private var deferred = false
    // Début de l'attente de la préparation (0 = pas d'attente en cours).
    private var waitSince = 0L

    /** Mode court : 6 genres, 5 films et 1 série, sans âge ni TV. Le mode complet
     *  garde 14 films / 6 séries. */
    private val court by lazy { intent.getBooleanExtra("court", false) }
    /**
     * Getters, so each read follows `court`, which is itself read lazily from the launching
     * intent.
     */
    private val maxFilms get() = if (court) 5 else MAX_FILMS
    private val maxSeries get() = if (court) 1 else MAX_SERIES

    /**
     * Main-looper handler for the 400 ms waiting-card polls and the delayed finish. back(),
     * finishAll() and onDestroy() clear all its callbacks.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Ordered answer history. Per-theme counts over it are the indexes into genreCards, ageCards
     * and the TV list, and back() pops its last entry.
     */
    private val shown = ArrayList<Shown>()
    private val genreCards = ArrayList<Card>()
    private val ageCards = ArrayList<Card>()
    // Cartes-TV construites une seule fois.
    private var tvCache: List<Card>? = null

    /**
     * Last size of the card area seen by the layout listener; the listener compares against it to
     * run fit() only on a real change.
     */
    private var areaW = 0
    private var areaH = 0
    /**
     * Computed by fit() and passed, clamped, to the poster image request in bind().
     */
    private var posterW = 100
    private var posterH = 150

    // Les vues (construites dans onCreate).
    private lateinit var root: FrameLayout
    private lateinit var card: LinearLayout
    private lateinit var poster: ImageView
    // Pastille d'icône : une icône dans un disque teinté, pour les cartes sans
    // affiche dont l'emoji a une icône.
    private lateinit var chipBox: FrameLayout
    private lateinit var iconIv: ImageView
    private lateinit var emojiTv: TextView
    private lateinit var titleTv: TextView
    private lateinit var lineTv: TextView
    private lateinit var themeTv: TextView
    private lateinit var countTv: TextView
    private lateinit var answerTv: TextView
    private lateinit var bar: ProgressBar
    private lateinit var btnNo: TextView
    private lateinit var btnSkip: TextView
    private lateinit var btnYes: TextView
    // Bouton « Terminer », visible pendant toute la file.
    private lateinit var btnEnd: TextView
    private lateinit var thanks: View
    private lateinit var area: FrameLayout

    /** Carte affichée tant que la préparation n'est pas prête. */
    private val carteAttente by lazy { Card(1, "\uD83C\uDF7F",
        s(this, R.string.taste_attente_titre), s(this, R.string.taste_attente_ligne)) }

    /**
     * Converts dp to pixels through Ui.dp for every size below.
     */
    private fun px(v: Int): Int = Ui.dp(this, v)

    private fun rr(color: Int, r: Int): GradientDrawable = Ui.rounded(this, color, r)

    // Cartes de genres (GROUPS) et, hors mode court, cartes d'âge.
    private fun buildCards() {
        // Genres : en mode court, les 6 premiers seulement.
        GROUPS.forEachIndexed { i, g ->
            if (!court || i < 6) genreCards.add(Card(T_GENRE, g.emoji, g.titre(this), g.ligne(this), 'G', g.genres, group = i))
        }

        // Mode court : les genres seulement.
        if (court) return

        // Âge (axe E) : fenêtres d'années de sortie, calées sur l'année courante.
        val thisYear = Profil.thisYear()
        // Age windows are counted back from Profil.thisYear(). With year Y, the first card's line
        // gets Y - 4 and the second card's title spans Y - 19 to Y - 5. A single card can declare
        // two values on axis 'E' ("0" and "1" here).
        ageCards.add(Card(T_AGE, "\u2728", s(this, R.string.taste_age_nouveautes_titre), s(this, R.string.taste_age_nouveautes_ligne, thisYear - 4), 'E', listOf("0", "1")))
        ageCards.add(Card(T_AGE, "\uD83C\uDFAC", s(this, R.string.taste_age_recents_titre, thisYear - 19, thisYear - 5), s(this, R.string.taste_age_recents_ligne, 5, 19), 'E', listOf("2", "3")))
        ageCards.add(Card(T_AGE, "\uD83D\uDCFC", s(this, R.string.taste_age_anciens_titre, thisYear - 34, thisYear - 20), s(this, R.string.taste_age_anciens_ligne, 20, 34), 'E', listOf("4")))
        // The last window has only a lower bound (Y - 34) and declares the single value "5".
        ageCards.add(Card(T_AGE, "\uD83C\uDF9E\uFE0F", s(this, R.string.taste_age_classiques_titre, thisYear - 34), s(this, R.string.taste_age_classiques_ligne), 'E', listOf("5")))
    }

    // Types de TV (axe t) : seulement hors mode court et s'il y a des chaînes en direct.
    private fun tvCards(): List<Card> {
        // Without live channels, or in short mode, the list is empty and the TV cards simply drop
        // out of pick() and total(). The cache is only consulted inside this branch.
        if (!court && Catalog.live.isNotEmpty()) {
            tvCache?.let { return it }
            return listOf(
                tvCard("\uD83C\uDFAC", s(this, R.string.taste_tv_films_titre), s(this, R.string.taste_tv_films_ligne), 1),
                tvCard("\uD83D\uDCFA", s(this, R.string.taste_tv_series_titre), s(this, R.string.taste_tv_series_ligne), 2),
                tvCard("\u26BD", s(this, R.string.taste_tv_sport_titre), s(this, R.string.taste_tv_sport_ligne), 5),
                tvCard("\uD83D\uDCF0", s(this, R.string.taste_tv_info_titre), s(this, R.string.taste_tv_info_ligne), 6),
                tvCard("\uD83C\uDF0D", s(this, R.string.taste_tv_docs_titre), s(this, R.string.taste_tv_docs_ligne), 3),
                tvCard("\uD83C\uDFA4", s(this, R.string.taste_tv_divert_titre), s(this, R.string.taste_tv_divert_ligne), 8),
                tvCard("\uD83E\uDDD2", s(this, R.string.taste_tv_jeunesse_titre), s(this, R.string.taste_tv_jeunesse_ligne), 4),
                tvCard("\uD83C\uDFB5", s(this, R.string.taste_tv_musique_titre), s(this, R.string.taste_tv_musique_ligne), 7),
                tvCard("\uD83D\uDECB\uFE0F", s(this, R.string.taste_tv_mag_titre), s(this, R.string.taste_tv_mag_ligne), 9)
            ).also { tvCache = it }
        }
        return emptyList()
    }

    /**
     * A TV card declares one value on axis 't': its numeric domain code as a string.
     */
    private fun tvCard(emoji: String, title: String, line: String, dom: Int) =
        Card(T_TV, emoji, title, line, 't', listOf(dom.toString()))

    /**
     * Any theme other than 0 to 3 gets the TV label.
     */
    private fun themeName(t: Int): String = when (t) {
        0 -> s(this, R.string.taste_theme_genres); 1 -> s(this, R.string.ecran_titre_films)
        2 -> s(this, R.string.ecran_titre_series); 3 -> s(this, R.string.taste_theme_age)
        else -> s(this, R.string.taste_theme_tele)
    }

    /**
     * Linear scan of the history. It is cheap for a few dozen answers, and pick() calls it once
     * per theme for every card.
     */
    private fun count(theme: Int) = shown.count { it.card.theme == theme }
    /** Total prévu de la session pour la barre de progression. Compte les films /
     *  séries réellement servis (plafonnés par la prépa et par maxFilms/maxSeries),
     *  jamais moins que la carte en cours. */
    private fun total(): Int {
        // prep is read once into a local because the prep thread can set it at any moment.
        val p = prep
        // With prep still null, the cap is assumed once the catalogue is ready (14 films in full
        // mode). Once prep exists, the real pool size is used: a pool of 9 films counts 9.
        val films = if (p != null) minOf(maxFilms, p.films.size) else if (Catalog.ready) maxFilms else 0
        val series = if (p != null) minOf(maxSeries, p.series.size) else if (Catalog.ready) maxSeries else 0
        val participants = genreCards.size + films + series +
            ageCards.size + tvCards().size
        // Keeps the total at least one above the answered count, so the "s + 1 / t" counter never
        // passes its total and bind() never divides by zero.
        return participants.coerceAtLeast(shown.size + 1)
    }

    /** Carte suivante : d'abord les genres. Sans préparation prête, l'âge puis la TV,
     *  sinon la carte d'attente. Ensuite films, séries, âge, TV — ou âge et TV en
     *  premier si des cartes ont été servies avant la préparation. */
    private fun pick(): Card? {
        // The number of genre answers is also the index of the next genre card.
        val count0 = count(T_GENRE)
        if (count0 < genreCards.size) return genreCards[count0]
        // countAge counts theme 3, the age answers, and is the index into ageCards.
        val countAge = count(T_AGE)
        val tvList = tvCards()
        val countTele = count(T_TV)
        // Once gaveUp is set, the empty NOPREP stands in for the pools, so films and series yield
        // nothing and the session goes on with age and TV only.
        val p = prep ?: if (gaveUp) NOPREP else null
        if (p == null) {
            // Set once and never cleared. From then on the age and TV cards come before films and
            // series for the rest of the session.
            deferred = true
            return ageCards.getOrNull(countAge)
                ?: tvList.getOrNull(countTele) ?: carteAttente
        }
        val countFilm = count(T_FILM)
        val countSerie = count(T_SERIE)
        // Each picker returns null when its list is used up. A null from the whole chain ends the
        // session in showNext().
        return if (!deferred) {
            pickFilm(countFilm, p) ?: pickSerie(countSerie, p) ?: pickAge(countAge) ?: pickTele(tvList, countTele)
        } else {
            pickAge(countAge) ?: pickTele(tvList, countTele) ?: pickFilm(countFilm, p) ?: pickSerie(countSerie, p)
        }
    }

    /** Le prochain film du pool, s'il reste de la place. */
    private fun pickFilm(countFilm: Int, p: Prep): Card? =
        if (countFilm < maxFilms) chooseFilm(p) else null

    /** La prochaine série du pool, s'il reste de la place. */
    private fun pickSerie(countSerie: Int, p: Prep): Card? =
        if (countSerie < maxSeries) p.series.getOrNull(countSerie) else null

    /** La prochaine carte d'âge, s'il en reste. */
    private fun pickAge(countAge: Int): Card? =
        ageCards.getOrNull(countAge)

    /** La prochaine carte-TV, s'il en reste. */
    private fun pickTele(tvList: List<Card>, countTele: Int): Card? =
        if (countTele < tvList.size) tvList[countTele] else null

    /**
     * Choisit la prochaine carte film, au meilleur score : popularité × goût du
     * groupe (réponse à la carte de genre, prime d'exploration pour les groupes peu
     * vus) × étalement des décennies déjà notées. Un groupe rejeté deux fois sans
     * aucune adhésion est écarté.
     */
    private fun chooseFilm(p: Prep): Card? {
        // Group tallies have 12 slots because groupOf returns a GROUP_SETS index or 11. Decade
        // tallies use card.era, with slot 6 for films whose era is negative.
        val gc = IntArray(12)
        val gliked = IntArray(12)
        val gdisliked = IntArray(12)
        val gresp = IntArray(12)
        val dc = IntArray(7)
        val shownFilm = HashSet<String>()
        for (s in shown) {
            val card = s.card
            val item = card.item
            when {
                // Keeps the answer of the genre card with this group index; gresp stays 0 for a
                // group whose genre card is unanswered.
                card.theme == T_GENRE -> gresp[card.group] = s.resp
                card.theme == T_FILM && item != null -> {
                    // The kind:id key keeps an already answered film from being offered again. A
                    // film undone by back() leaves the history and becomes eligible again.
                    shownFilm.add(item.kind.name + ":" + item.id)
                    // Don't-know answers count toward neither the group nor the decade tallies.
                    if (s.resp != 0) {
                        gc[card.group]++
                        if (s.resp > 0) gliked[card.group]++ else gdisliked[card.group]++
                        val d = if (card.era >= 0) card.era else 6
                        dc[d]++
                    }
                }
            }
        }
        // Starting bestU at 0 with a strict comparison means a candidate scoring 0 is never
        // chosen. If every film is excluded the result is null, and pick() moves on to the series.
        var best: Card? = null
        var bestU = 0.0
        for (c in p.films) {
            val item = c.item ?: continue
            if ((item.kind.name + ":" + item.id) in shownFilm) continue
            val g = c.group
            // Groupe rejeté deux fois sans aucune adhésion : écarté.
            if (gdisliked[g] >= 2 && gliked[g] == 0) continue
            // Exploration bonus that falls with the films already answered in the group: 1.0 for
            // none, 0.5 after one, 1/3 after two.
            val explore = 1.0 / (gc[g] + 1)
            val taste: Double
            // Example for a group with one film already answered: if its genre card was liked,
            // taste = 0.5 × 1.4 = 0.7; if disliked, 0.5 × 0.15 = 0.075; if not answered or
            // don't-know, 0.5.
            if (g == OTHER) {
                taste = explore * 0.3                              // sans genre
            } else {
                val r = gresp[g]
                taste = when {
                    r < 0 -> explore * 0.15
                    r > 0 -> explore * 1.4
                    else -> explore
                }
            }
            val dd = if (c.era >= 0) c.era else 6
            // A decade that already has two rated films gets 1 / (1 + 2 × 0.5) = 0.5, which
            // favours films from other decades.
            val satiete = 1.0 / (1.0 + dc[dd] * 0.5)               // étalement des décennies
            // Example: pop 11.5 (five alts give 7.5, rating 8 gives 4), a liked genre with no
            // films yet (taste 1.4) and a fresh decade (1.0) score 16.1.
            val sc = c.pop * taste * satiete
            // Strict greater-than keeps the earlier candidate on a tie, and the pool is already
            // sorted by descending pop.
            if (sc > bestU) { bestU = sc; best = c }
        }
        return best
    }

    /** Prépare les pools en tâche de fond : charge le profil persistant, attend le
     *  catalogue (2 minutes au plus) puis construit films et séries. Se termine
     *  toujours par une prep, NOPREP en cas d'échec ou de catalogue absent. */
    private fun startPrep() {
        // Only the application context is handed to the worker for loading the profile and
        // building the pools.
        val app = applicationContext
        prepThread = Thread {
            try {
                // Background priority keeps the pool building from competing with the UI thread.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND)
                // A failed profile load is ignored. profilReady still turns true, and the later
                // Profil.declared call in updateAnswer has its own guard.
                try { Profil.load(app) } catch (_: Throwable) {}
                profilReady = true
                // Le profil est lu : on redessine la carte courante (réponse déjà donnée).
                runOnUiThread { if (!stopped) cur?.let { updateAnswer(it) } }
                var waited = 0
                // Polls every 500 ms for at most 120000 ms (240 polls). interrupt() from onDestroy
                // makes sleep throw, which the outer catch handles.
                while (!Catalog.ready && !stopped && waited < 120000) {
                    Thread.sleep(500)
                    waited += 500
                }
                // A null from buildPrep, like a catalogue that never became ready, turns into
                // NOPREP. Once the thread ends without being stopped, prep is always non-null.
                if (!stopped) prep = if (Catalog.ready) buildPrep(app) ?: NOPREP else NOPREP
            } catch (_: Throwable) {
                if (!stopped) prep = NOPREP
            }
        }.also { it.start() }
    }

    /** Ligne-info d'une carte : type · année · trois genres au plus. */
    private fun infoLine(it: Item, year: Int, genres: List<String>): String {
        // Example: a film from a known year with four genres gives "type · year · g1 / g2 / g3";
        // the year is left out when it is 0 or below, and the genre part when there are none.
        val parts = ArrayList<String>(3)
        parts.add(s(this, if (it.kind == Kind.SERIES) R.string.accueil_type_serie else R.string.accueil_type_film))
        if (year > 0) parts.add(year.toString())
        if (genres.isNotEmpty()) parts.add(genres.take(3).joinToString(" / ") { g -> Meta.genreLabel(this, g) })
        return parts.joinToString(" \u00B7 ")
    }

    /** Construit les pools de films et de séries. */
    private fun buildPrep(c: Context): Prep? {
        class Tmp(val item: Item, val pop: Double)

        // Both calls return predicates, applied later to drop items that are already seen or
        // listed.
        val alreadySeen = Catalog.seenCheck(c)
        val alreadyListed = Catalog.listedCheck(c)
        // Meta is loaded before the loop because infoLine uses it for the genre labels.
        Meta.load(c)
        val tmp = ArrayList<Tmp>()
        for (it in Catalog.visible(c, Catalog.groupedVod())) {
            /**
             * Checked on every item so the loop stops soon after the activity is destroyed; the
             * null result is then ignored by startPrep.
             */
            if (stopped) return null
            val poster = it.poster
            if (poster.isNullOrEmpty()) continue
            /**
             * An item stays only with a rating of at least 6.0 or with at least two alts.
             */
            if (it.rating < 6.0 && it.alts.size < 2) continue   // bruit
            /**
             * Example: 3 alts and rating 7.0 give 3 × 1.5 + 7.0 × 0.5 = 8.0. Alts are capped at 5,
             * so they add at most 7.5.
             */
            tmp.add(Tmp(it, minOf(it.alts.size, 5) * 1.5 + it.rating * 0.5))
        }
        tmp.sortByDescending { it.pop }
        val filmCards = ArrayList<Card>()
        for (t in tmp) {
            if (stopped) return null
            // At most MAX_CANDS film cards are kept, taken in descending pop order after the seen
            // and listed filters.
            if (filmCards.size >= MAX_CANDS) break
            if (alreadySeen(t.item) || alreadyListed(t.item)) continue
            val f = Profil.featOfItem(t.item)
            // Genres du profil ; sinon tirés du nom de catégorie.
            val genres = f.genres.ifEmpty { TvKinds.genresOf(TvKinds.fold(Catalog.catName(t.item.kind, t.item.cat))) }
            // Film cards carry no emoji or title: bind() takes the title from the item and shows
            // the poster.
            filmCards.add(Card(T_FILM, "", "", infoLine(t.item, f.year, genres),
                group = groupOf(genres), era = Profil.era(f.year), pop = t.pop, item = t.item))
        }
        tmp.clear()

        val series = ArrayList<Pair<Item, Double>>()
        for (item in Catalog.visible(c, Catalog.groupedSeries())) {
            if (stopped) return null
            val poster = item.poster
            if (poster.isNullOrEmpty()) continue
            // Series need a rating of at least 7.0. Example score: rating 8.0 with 4 alts (capped
            // at 3) gives 9.5.
            if (item.rating < 7.0) continue
            series.add(item to (item.rating + minOf(item.alts.size, 3) * 0.5))
        }
        series.sortByDescending { it.second }
        val catCount = HashMap<String, Int>()
        val series2 = ArrayList<Card>()
        for ((it, _) in series) {
            if (stopped) return null
            // Series are served in list order by pickSerie, so the pool is capped at maxSeries
            // here and not at MAX_CANDS.
            if (series2.size >= maxSeries) break
            if (alreadySeen(it) || alreadyListed(it)) continue
            // Deux séries au plus par catégorie.
            val cat = it.cat ?: ""
            val n = catCount[cat] ?: 0
            if (n >= 2) continue
            catCount[cat] = n + 1
            val f = Profil.featOfItem(it)
            val genres = f.genres.ifEmpty { TvKinds.genresOf(TvKinds.fold(Catalog.catName(it.kind, it.cat))) }
            // Series always use group 11 and era -1; chooseFilm reads neither for them.
            series2.add(Card(T_SERIE, "", "", infoLine(it, f.year, genres), group = 11, era = -1, item = it))
        }
        return Prep(filmCards, series2)
    }

    /** Premier groupe de GROUP_SETS qui contient un des genres. 11 = sans genre. */
    private fun groupOf(genres: List<String>): Int {
        // No genres, or no folded genre found in any set, gives 11. With several matches, the
        // lowest set index wins, whatever the order of the genres.
        if (genres.isEmpty()) return OTHER
        val canon = genres.map { TvKinds.fold(it) }
        for (g in GROUP_SETS.indices) if (canon.any { it in GROUP_SETS[g] }) return g
        return OTHER
    }

    /**
     * genreCards and ageCards are filled before any view exists because total() and pick() read
     * them. The view tree is then built in code: header, progress bar, theme line, card area,
     * answer buttons, hints and the thank-you overlay.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read first because nearly every size and the focus setup below depend on it.
        tv = Device.isTv(this)
        hideSystemBars()
        buildCards()

        val ctx = this
        val pad = px(if (tv) 56 else 16)
        val padV = px(if (tv) 24 else 12)

        val column = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(pad, padV, pad, padV) }

        // ── Header : titre + intro + « Terminer » à droite ──
        val header = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        val titles = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        titles.addView(TextView(ctx).apply {
            text = s(ctx, R.string.taste_titre); textSize = if (tv) 32f else 24f
            setTextColor(TXT)
            typeface = Typeface.create("sans-serif-light", Typeface.NORMAL)
        })
        titles.addView(TextView(ctx).apply {
            text = s(ctx, if (tv) R.string.taste_intro_tv else R.string.taste_intro_tel)
            textSize = if (tv) 14f else 13f; setTextColor(MUT)
        }, LinearLayout.LayoutParams(-2, -2).apply { topMargin = px(4) })
        header.addView(titles, LinearLayout.LayoutParams(0, -2, 1f))
        // Ends the session through finishAll(), which saves any non-zero answers, as the back key
        // does.
        btnEnd = Ui.button(ctx, s(ctx, R.string.ecran_terminer), false).apply {
            textSize = if (tv) 15f else 13f
            setPadding(px(if (tv) 24 else 16), px(if (tv) 11 else 8), px(if (tv) 24 else 16), px(if (tv) 11 else 8))
            background = pill(0, CARD_FOCUS, radius = 24, stroke = 1, strokeColor = 0xFF3C4043.toInt())
            setTextColor(MUT)
            contentDescription = s(ctx, R.string.ecran_terminer)
            // The focused background is light, so the label switches to the dark colour while
            // focused.
            setOnFocusChangeListener { v, hot -> (v as TextView).setTextColor(if (hot) DARK else MUT); Ui.focusFx(v, hot) }
            setOnClickListener { finishAll() }
        }
        header.addView(btnEnd, LinearLayout.LayoutParams(-2, -2).apply { leftMargin = px(16) })
        column.addView(header, LinearLayout.LayoutParams(-1, -2))

        // ── Barre de progression ──
        val track = rr(TRACK, 4)
        // The progress layer is clipped horizontally by level; with max 1000, bind() sets progress
        // in thousandths of the total.
        val fill = ClipDrawable(rr(ACC, 4), Gravity.START, ClipDrawable.HORIZONTAL)
        bar = ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 1000
            progressDrawable = LayerDrawable(arrayOf(track, fill)).apply {
                // These ids let the ProgressBar find its track and progress layers inside the
                // LayerDrawable.
                setId(0, android.R.id.background); setId(1, android.R.id.progress)
            }
        }
        column.addView(bar, LinearLayout.LayoutParams(-1, px(6)).apply { topMargin = px(if (tv) 14 else 10) })

        // ── Ligne de stats : thème + compte ──
        column.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            themeTv = TextView(ctx).apply {
                textSize = if (tv) 14f else 13f; setTextColor(ACC)
                typeface = Typeface.DEFAULT_BOLD; maxLines = 1; letterSpacing = 0.04f
            }
            countTv = TextView(ctx).apply { textSize = if (tv) 14f else 13f; setTextColor(MUT); maxLines = 1 }
            addView(themeTv, LinearLayout.LayoutParams(0, -2, 1f))
            addView(countTv, LinearLayout.LayoutParams(-2, -2))
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(6) })

        // ── La carte centrée ──
        area = FrameLayout(ctx)
        card = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = rr(CARD, 24)
            // Clickable so the card gets the whole touch sequence, which onCardTouch turns into a
            // drag and an answer.
            setPadding(px(12), px(12), px(12), px(12)); elevation = px(8).toFloat(); isClickable = true
            setOnTouchListener { v, ev -> onCardTouch(v, ev) }
        }
        poster = ImageView(ctx).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            background = rr(0xFF1C2028.toInt(), 14); clipToOutline = true
            outlineProvider = ViewOutlineProvider.BACKGROUND; elevation = px(4).toFloat()
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO // le nom est dans la carte
        }
        iconIv = ImageView(ctx).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        chipBox = FrameLayout(ctx).apply {
            background = rr(CHIP_BG, 28)                 // disque translucide
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            addView(iconIv, FrameLayout.LayoutParams(-1, -1, Gravity.CENTER))
        }
        // Emoji : pour les cartes sans affiche dont l'emoji n'a pas d'icône.
        emojiTv = TextView(ctx).apply {
            gravity = Gravity.CENTER; textSize = 64f; includeFontPadding = false; visibility = View.GONE
        }
        titleTv = TextView(ctx).apply {
            gravity = Gravity.CENTER; setTextColor(TXT)
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL); maxLines = 3; ellipsize = TextUtils.TruncateAt.END
        }
        lineTv = TextView(ctx).apply { gravity = Gravity.CENTER; setTextColor(MUT); textSize = if (tv) 15f else 14f; maxLines = 3; ellipsize = TextUtils.TruncateAt.END }
        // Badge de réponse déjà donnée dans le profil persistant.
        answerTv = TextView(ctx).apply {
            gravity = Gravity.CENTER; setTextColor(ACC); textSize = 13f
            typeface = Typeface.DEFAULT_BOLD
            background = rr(CHIP_BG, 14); setPadding(px(12), px(4), px(12), px(4))
            visibility = View.GONE
        }
        // Placeholder sizes; fit() replaces the poster, chip and card sizes on the first layout.
        card.addView(poster, LinearLayout.LayoutParams(px(100), px(150)).apply { gravity = Gravity.CENTER_HORIZONTAL })
        card.addView(chipBox, LinearLayout.LayoutParams(px(96), px(96)).apply { gravity = Gravity.CENTER_HORIZONTAL })
        card.addView(emojiTv, LinearLayout.LayoutParams(-1, -2))
        card.addView(titleTv, LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(14) })
        card.addView(lineTv, LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(6) })
        card.addView(answerTv, LinearLayout.LayoutParams(-2, -2).apply { topMargin = px(12); gravity = Gravity.CENTER_HORIZONTAL })
        // Taille provisoire : fit() pose la vraie taille au 1er layout.
        area.addView(card, FrameLayout.LayoutParams(px(200), px(300), Gravity.CENTER))
        column.addView(area, LinearLayout.LayoutParams(-1, 0, 1f).apply { topMargin = px(10); bottomMargin = px(10) })

        // Only a real change to a non-zero size runs fit(). The first such layout starts the
        // session; later changes rebind the current card without animation so the poster is
        // requested at its new size.
        area.addOnLayoutChangeListener { _, l, t, r, b, _, _, _, _ ->
            val w = r - l; val h = b - t
            if (w > 0 && h > 0 && (w != areaW || h != areaH)) {
                areaW = w; areaH = h; fit()
                if (!started) { started = true; showNext() }
                else cur?.let { bind(it, false) }
            }
        }

        // ── Boutons bas : j'aime pas / je ne connais pas / j'aime ──
        val actions = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
        // The three buttons send -1, 0 and 1, the same values as swipes and the D-pad.
        btnNo = answerButton(
            "\uD83D\uDC4E  " + s(ctx, R.string.accueil_cd_jaime_pas), s(ctx, R.string.accueil_cd_jaime_pas),
            bg = CARD, fg = TXT, flashBg = CARD_FOCUS
        ) { answer(-1) }
        btnSkip = answerButton(
            s(ctx, R.string.taste_btn_connais_pas), s(ctx, R.string.taste_btn_connais_pas),
            bg = 0xFF151A22.toInt(), fg = MUT, flashBg = CARD_FOCUS, strokeColor = 0xFF2F3541.toInt()
        ) { answer(0) }
        btnYes = answerButton(
            "\uD83D\uDC4D  " + s(ctx, R.string.accueil_cd_jaime), s(ctx, R.string.accueil_cd_jaime),
            bg = ACC, fg = DARK, flashBg = 0xFF67E8F9.toInt()
        ) { answer(1) }
        val sideMargin = px(if (tv) 8 else 5)
        actions.addView(btnNo, LinearLayout.LayoutParams(0, -2, 1f).apply { leftMargin = sideMargin; rightMargin = sideMargin })
        actions.addView(btnSkip, LinearLayout.LayoutParams(0, -2, 1f).apply { leftMargin = sideMargin; rightMargin = sideMargin })
        // The larger weight of 1.25 makes the like button a little wider than the other two.
        actions.addView(btnYes, LinearLayout.LayoutParams(0, -2, 1.25f).apply { leftMargin = sideMargin; rightMargin = sideMargin })
        column.addView(actions, LinearLayout.LayoutParams(-1, -2))

        // ── Indices : touches de la télécommande (TV) · « rien de définitif » (mobile) ──
        column.addView(if (tv) hintRow() else TextView(ctx).apply {
            text = s(ctx, R.string.taste_rien_definitif); textSize = 12f
            setTextColor(MUT); gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(if (tv) 14 else 8) })

        // ── Écran de remerciement, par-dessus le reste ──
        thanks = FrameLayout(ctx).apply {
            background = bgGradient()
            visibility = View.GONE
            isClickable = true  // capte les touches (les boutons dessous ne les reçoivent plus)
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
                setPadding(px(40), px(30), px(40), px(30))
                val tick = FrameLayout(ctx).apply { background = rr(CHIP_BG, 32) }
                Ic.image(ctx, "check", CHIP_IC)?.let { tick.addView(it, FrameLayout.LayoutParams(-1, -1).apply { setMargins(px(26), px(26), px(26), px(26)) }) }
                addView(tick, LinearLayout.LayoutParams(px(104), px(104)))
                addView(TextView(ctx).apply {
                    text = s(ctx, R.string.taste_merci); textSize = if (tv) 38f else 30f
                    setTextColor(TXT); gravity = Gravity.CENTER
                    typeface = Typeface.create("sans-serif-light", Typeface.NORMAL)
                }, LinearLayout.LayoutParams(-2, -2).apply { topMargin = px(24) })
                addView(TextView(ctx).apply {
                    text = s(ctx, R.string.taste_merci_ligne); textSize = if (tv) 18f else 16f
                    setTextColor(MUT); gravity = Gravity.CENTER
                }, LinearLayout.LayoutParams(-2, -2).apply { topMargin = px(8) })
            }, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER))
        }

        root = FrameLayout(ctx).apply {
            background = bgGradient()
            addView(column, FrameLayout.LayoutParams(-1, -1))
            addView(thanks, FrameLayout.LayoutParams(-1, -1))
            if (tv) isFocusable = true   // TV : root prend le focus pour recevoir les touches
        }
        setContentView(root)
        if (tv) root.requestFocus()

        // Started after setContentView. The first card does not wait for prep: genre cards are
        // served first.
        startPrep()
        // La 1re carte est posée au premier layout de la zone (addOnLayoutChangeListener).
    }

    // ── helpers UI ──

    private fun bgGradient(): GradientDrawable =
        GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(BG_TOP, BG_BOTTOM))

    /** Fond à deux états : anneau au focus, sinon arrondi avec un trait optionnel. */
    private fun pill(normal: Int, focused: Int, radius: Int, stroke: Int = 0, strokeColor: Int = 0): StateListDrawable =
        StateListDrawable().apply {
            // A StateListDrawable uses the first state that matches, so the focused state has to
            // be added before the empty catch-all state.
            addState(intArrayOf(android.R.attr.state_focused),
                Ui.avecAnneau(this@TasteActivity, rr(focused, radius), radius, Ui.claire(focused)))
            addState(intArrayOf(), Ui.rounded(this@TasteActivity, normal, radius, stroke, strokeColor))
        }

    /** Rappel des touches : gauche = je n'aime pas, haut = je ne connais pas,
     *  droite = j'aime, bas = retour. */
    private fun hintRow(): LinearLayout {
        val ctx = this
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER
            // Adds an icon-and-label group with a left margin. Ic.image may return null, and the
            // label then stands alone.
            fun add(icon: String, label: String, iconFirst: Boolean, margin: Int) {
                val txt = TextView(ctx).apply { setText(label); textSize = 13f; setTextColor(MUT) }
                val ic = Ic.image(ctx, icon, MUT)
                val row = LinearLayout(ctx).apply {
                    orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                    if (iconFirst) { ic?.let { addView(it, LinearLayout.LayoutParams(px(18), px(18)).apply { rightMargin = px(6) }) }; addView(txt) }
                    else { addView(txt); ic?.let { addView(it, LinearLayout.LayoutParams(px(18), px(18)).apply { leftMargin = px(6) }) } }
                }
                addView(row, LinearLayout.LayoutParams(-2, -2).apply { leftMargin = px(margin) })
            }
            add("chevron-left", s(ctx, R.string.accueil_cd_jaime_pas), true, 0)
            add("chevron-up", s(ctx, R.string.taste_btn_connais_pas), true, 28)
            add("chevron-right", s(ctx, R.string.accueil_cd_jaime), false, 28)
            add("chevron-down", s(ctx, R.string.taste_hint_retour), true, 28)
        }
    }

    /**
     * On TV the buttons are not focusable, so D-pad keys reach dispatchKeyEvent as answers instead
     * of moving focus between buttons.
     */
    private fun answerButton(
        label: String, cd: String, bg: Int, fg: Int, flashBg: Int,
        strokeColor: Int = 0, onClick: () -> Unit
    ): TextView = TextView(this).apply {
        text = Ic.text(this@TasteActivity, label)
        contentDescription = cd; textSize = if (tv) 18f else 14f
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        gravity = Gravity.CENTER; maxLines = 2
        setTextColor(fg); setPadding(px(if (tv) 16 else 6), px(if (tv) 16 else 14), px(if (tv) 16 else 6), px(if (tv) 16 else 14))
        background = pill(bg, CARD_FOCUS, 30, if (strokeColor != 0) 1 else 0, strokeColor)
        isClickable = true; isFocusable = !tv; isFocusableInTouchMode = false
        // Fond normal, fond de flash et couleur du texte, pour flash().
        tag = Triple(background, flashBg, fg)
        setOnFocusChangeListener { v, hot -> (v as TextView).setTextColor(if (hot) DARK else fg); Ui.focusFx(v, hot, 1.05f) }
        setOnClickListener { onClick() }
    }

    private fun flash(b: TextView) {
        // Without the Triple tag there is nothing to restore, so the flash is skipped.
        val (normal, flashBg, fg) = b.tag as? Triple<*, *, *> ?: return
        // Cancelling first restarts a repeated flash from the 1.08 scale.
        b.animate().cancel()
        b.background = rr(flashBg as Int, 30); b.setTextColor(DARK)
        b.scaleX = 1.08f; b.scaleY = 1.08f
        b.animate().scaleX(1f).scaleY(1f).setDuration(240).start()
        // Restores the normal background and text colour once the 240 ms scale animation ends,
        // unless the activity is finishing.
        b.postDelayed({
            if (!isFinishing) { b.background = normal as Drawable?; b.setTextColor(fg as Int) }
        }, 240)
    }

    // ── dimensionnement de la carte ──

    private fun fit() {
        // overhead is the height kept for the title, line and margins under the poster. The poster
        // width is two thirds of the height left over, giving a 2:3 poster.
        val cpad = px(12); val overhead = px(if (tv) 84 else 88)
        val innerH = areaH - px(4)
        // Example at density 1, phone, area 400 × 800: innerH = 796, w = (796 - 24 - 88) × 2 / 3 =
        // 456. maxW = 372 caps it, so posterW = 372 and posterH = 558.
        var w = (innerH - 2 * cpad - overhead) * 2 / 3
        val maxW = areaW - 2 * cpad - px(4)
        if (w > maxW) w = maxW
        if (w < px(60)) w = px(60)
        posterW = w; posterH = w * 3 / 2
        // In that example cardH = min(796, 558 + 88 + 24) = 670 and cardW = min(400, max(396,
        // 280)) = 396.
        val cardH = minOf(innerH, posterH + overhead + 2 * cpad).coerceAtLeast(px(120))
        val cardW = minOf(areaW, maxOf(w + 2 * cpad, px(if (tv) 400 else 280)))
        card.layoutParams = FrameLayout.LayoutParams(cardW, cardH, Gravity.CENTER)
        poster.layoutParams = LinearLayout.LayoutParams(w, posterH).apply { gravity = Gravity.CENTER_HORIZONTAL }
        // La pastille se réduit quand la carte est basse.
        val chip = minOf(px(112), (cardH - 2 * cpad - overhead).coerceAtLeast(px(56)))
        chipBox.layoutParams = LinearLayout.LayoutParams(chip, chip).apply { gravity = Gravity.CENTER_HORIZONTAL }
        iconIv.setPadding(chip / 4, chip / 4, chip / 4, chip / 4)
        // Emoji size in sp follows the card height in dp: 670 / 4.5 ≈ 149 is capped at 72.
        val letter = minOf(72f, cardH / resources.displayMetrics.density / 4.5f)
        emojiTv.textSize = letter
    }

    private fun bind(c: Card, animate: Boolean) {
        // Arrêter une animation de swipe en cours avant de replacer la carte.
        card.animate().cancel()
        // Clears the offset and rotation left by a swipe or an exit animation, since the same card
        // view is reused for every entry.
        card.translationX = 0f; card.translationY = 0f; card.rotation = 0f

        val isPoster = c.item != null
        poster.visibility = if (isPoster) View.VISIBLE else View.GONE
        // Sans affiche : pastille d'icône si l'emoji en a une, sinon l'emoji seul.
        val ic = if (isPoster) 0 else Ic.res(this, c.emoji)
        if (ic != 0) { iconIv.setImageResource(ic); iconIv.setColorFilter(CHIP_IC) }
        chipBox.visibility = if (ic != 0) View.VISIBLE else View.GONE
        emojiTv.visibility = if (!isPoster && ic == 0) View.VISIBLE else View.GONE
        card.gravity = if (isPoster) Gravity.CENTER_HORIZONTAL else Gravity.CENTER
        titleTv.textSize = if (isPoster) 17f else if (tv) 26f else 24f
        titleTv.maxLines = if (isPoster) 2 else 3
        lineTv.maxLines = if (isPoster) 1 else 3
        lineTv.text = c.line

        if (isPoster) {
            val it = c.item!!
            titleTv.text = Actions.affiche(this, it.title)
            // The image request size is clamped to 100..500 by 150..750 px, whatever fit()
            // computed.
            Ui.image(poster, it.poster, posterW.coerceIn(100, 500), posterH.coerceIn(150, 750))
        } else {
            titleTv.text = c.title; emojiTv.text = Ic.text(this, c.emoji); Ui.image(poster, null, 100, 150)
        }

        updateAnswer(c)

        // Mode court : « Passer » tant qu'aucune réponse n'est donnée, « Terminer » ensuite.
        if (court) {
            // In short mode the end button says "pass" until some answer is non-zero; back() can
            // switch it back.
            val lbl = s(this, if (shown.any { it.resp != 0 }) R.string.ecran_terminer else R.string.taste_btn_passer)
            btnEnd.text = lbl; btnEnd.contentDescription = lbl
        }

        // cur stays null for the waiting card, so answer(), touches and updateAnswer ignore it.
        cur = if (c === carteAttente) null else c
        // Example: 3 answers and a total of 30 show "4 / 30" and progress 3 × 1000 / 30 = 100.
        val s = shown.size; val t = total()
        countTv.text = "${s + 1} / $t"
        bar.progress = s * 1000 / t
        themeTv.text = themeName(c.theme)

        // Ends the lock taken by answer(), so the new card accepts input.
        busy = false
        if (animate) {
            card.alpha = 0f
            card.animate().alpha(1f).setDuration(140).start()
        } else card.alpha = 1f
    }

    /** Badge « déjà répondu » et liseré, quand le profil persistant porte une réponse
     *  déclarée sur l'axe de la carte (Profil.declared sur la 1re valeur). Seulement
     *  pour les cartes sans affiche, une fois le profil chargé. */
    private fun updateAnswer(c: Card) {
        // The badge and border are reset first because the same views carry over from the previous
        // card.
        answerTv.visibility = View.GONE
        card.background = rr(CARD, 24)
        // Only the first value is checked: an age card holding "0" and "1" shows the answer
        // declared for "0".
        if (c.item != null || c.axis == ' ' || c.vals.isEmpty() || !profilReady) return
        val resp = try { Profil.declared(c.axis, c.vals[0]) } catch (_: Throwable) { 0 }
        if (resp == 0) return
        answerTv.text = Ic.text(this,
            (if (resp > 0) "\u2714  " else "\u2716  ") +
            s(this, if (resp > 0) R.string.taste_reponse_aime else R.string.taste_reponse_aime_pas))
        answerTv.visibility = View.VISIBLE
        card.background = Ui.rounded(this, CARD, 24, 2,
            if (resp > 0) ACC else 0xFF5F6368.toInt())
    }

    private fun showNext() {
        // ending blocks a pending poll or animation end from showing cards after finishAll().
        if (isFinishing || isDestroyed || ending) return
        val next = pick()
        // No card left in any list ends the session.
        if (next == null) { busy = false; finishAll(); return }
        if (next === carteAttente) {
            // Attente de la préparation : 20 s au plus avec catalogue, 3 s sans, puis
            // on continue sans elle.
            val attente = System.currentTimeMillis()
            if (waitSince == 0L) waitSince = attente
            val patience = if (Catalog.ready) 20000L else 3000L
            if (attente - waitSince > patience) { gaveUp = true; waitSince = 0L; showNext(); return }
            bind(carteAttente, false)
            handler.postDelayed({ showNext() }, 400)
            return
        }
        // Cleared so a later wait is timed from its own start.
        waitSince = 0L
        bind(next, true)
    }

    // ── réponse + animation de sortie ──

    private fun answer(resp: Int) {
        // Nothing happens while the waiting card is shown or a card is leaving, since cur is null
        // then.
        val c = cur ?: return
        if (busy || ending) return
        busy = true
        // The answer is recorded before the animation, so pick() in the end action already counts
        // it.
        shown += Shown(c, resp)
        cur = null
        flash(if (resp > 0) btnYes else if (resp < 0) btnNo else btnSkip)
        val w = card.width.toFloat(); val h = card.height.toFloat()
        val anim = card.animate().setDuration(160).alpha(0f)
        // Dislike leaves to the left, like to the right, and don't-know upward.
        if (resp < 0) anim.translationX(-w * 1.3f).rotation(-18f)
        else if (resp > 0) anim.translationX(w * 1.3f).rotation(18f)
        else anim.translationY(-h)
        anim.withEndAction { showNext() }.start()
    }

    /** Retour = annuler la dernière réponse et revenir à sa carte. */
    private fun back() {
        if (busy || ending || shown.isEmpty()) return
        // Drops a pending waiting-card poll so it cannot replace the restored card.
        handler.removeCallbacksAndMessages(null)
        waitSince = 0L
        // The per-theme count drops with the removal, so answering the restored card again lands
        // at the same position.
        val last = shown.removeAt(shown.size - 1)
        bind(last.card, true)
    }

    // ── geste tactile (glisser → réponse au-delà du seuil) ──

    private var downX = 0f
    /**
     * Always returns true to keep the whole gesture. A drag tilts the card up to 12 degrees at one
     * card width, and a release beyond a quarter width answers: 75 px on a 300 px card.
     */
    private fun onCardTouch(v: View, ev: MotionEvent): Boolean {
        if (busy || cur == null || ending) return true
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> downX = ev.rawX
            MotionEvent.ACTION_MOVE -> {
                val dx = ev.rawX - downX; v.translationX = dx
                v.rotation = 12f * (dx / v.width.coerceAtLeast(1))
            }
            MotionEvent.ACTION_UP -> {
                val dx = ev.rawX - downX
                if (abs(dx) > v.width / 4f) answer(if (dx > 0) 1 else -1) else springBack(v)
            }
            MotionEvent.ACTION_CANCEL -> springBack(v)
        }
        return true
    }
    private fun springBack(v: View) {
        v.animate().translationX(0f).rotation(0f).setDuration(140).start()
    }

    // ── télécommande ──

    // Flèches : droite = j'aime, gauche = je n'aime pas, haut = je ne connais pas,
    // bas = retour. Les autres touches suivent le chemin normal.
    override fun dispatchKeyEvent(e: KeyEvent): Boolean = when (e.keyCode) {
        KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> {
            // Only the first ACTION_DOWN acts, so holding an arrow gives one answer. The arrows'
            // other events are consumed too.
            if (e.action == KeyEvent.ACTION_DOWN && e.repeatCount == 0) when (e.keyCode) {
                KeyEvent.KEYCODE_DPAD_RIGHT -> answer(1)
                KeyEvent.KEYCODE_DPAD_LEFT -> answer(-1)
                KeyEvent.KEYCODE_DPAD_UP -> answer(0)
                KeyEvent.KEYCODE_DPAD_DOWN -> back()
            }
            true
        }
        else -> super.dispatchKeyEvent(e)
    }

    /**
     * Back saves the session through finishAll() instead of leaving without saving.
     */
    @Deprecated("Retour = terminer")
    override fun onBackPressed() { finishAll() }

    private var ending = false
    private fun finishAll() {
        // Guards against a second call from a button, the back key or the end of the card lists.
        if (ending) return
        ending = true
        handler.removeCallbacksAndMessages(null)
        card.animate().cancel()
        // Une passe sans réponse (tout en « je ne connais pas ») ne change rien :
        // on ferme tout de suite, sans l'écran de remerciement.
        val fait = shown.filter { it.resp != 0 }
        if (fait.isEmpty()) { finish(); return }
        // The overlay catches touches while the answers are written. The finish is posted to the
        // main handler 1300 ms after the write ends.
        thanks.visibility = View.VISIBLE
        val app = applicationContext
        Thread {
            try { applyAnswers(app, fait) } catch (_: Throwable) {}
            handler.postDelayed({ setResult(RESULT_OK); finish() }, 1300)
        }.start()
    }

    /** Applique les réponses au profil persistant : déclarations sur les axes pour
     *  les cartes sans affiche (un seul commit), puis goût du catalogue pour les
     *  films et séries (j'aime → likeCatalog, sinon goût négatif enregistré). */
    private fun applyAnswers(c: Context, answers: List<Shown>) {
        // Every non-zero answer on a card without an item is declared for each of its values.
        // Intros collect across both loops. Meta is loaded only when a film or series was
        // answered.
        Profil.load(c)
        val intros = ArrayList<String>()
        for (s in answers) {
            if (s.card.item != null) continue
            for (v in s.card.vals) Profil.declare(c, s.card.axis, v, s.resp > 0, intros)
        }
        Profil.commit(c)
        if (answers.any { it.card.item != null }) Meta.load(c)
        for (s in answers) {
            val it = s.card.item ?: continue
            if (s.resp > 0) {
                Profil.likeCatalog(c, it, intros)
            } else {
                // Answers here are never 0, so this branch is a dislike: a negative taste under
                // kind:id, plus an intro with the "L|" prefix.
                val key = it.kind.name + ":" + it.id
                Store.setTaste(c, key, false)
                intros.add("L|" + key)
            }
        }
        Profil.finish(c, Profil.codeEv("perso", answers.size), intros)
    }

    // Mode immersif : barres masquées, elles réapparaissent au swipe.
    @Suppress("DEPRECATION")
    private fun hideSystemBars() {
        // Deprecated flags, applied again each time the window regains focus.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    }
    override fun onWindowFocusChanged(hasFocus: Boolean) { super.onWindowFocusChanged(hasFocus); if (hasFocus) hideSystemBars() }

    override fun onDestroy() {
        // Set before the interrupt so a stopping worker does not publish a prep.
        stopped = true
        handler.removeCallbacksAndMessages(null)
        // card can be uninitialized if onCreate did not get as far as building it.
        if (::card.isInitialized) card.animate().cancel()
        prepThread?.interrupt()
        super.onDestroy()
    }

    private companion object {
        /**
         * The empty prep used on failure, on a missing catalogue, or once the wait has given up.
         */
        val NOPREP = Prep(emptyList(), emptyList())
        // Plafond de candidats films triés.
        const val MAX_CANDS = 400
        const val MAX_FILMS = 14
        const val MAX_SERIES = 6
        const val BG_TOP = 0xFF0E1117.toInt()
        const val BG_BOTTOM = 0xFF161B24.toInt()
        const val DARK = 0xFF0E1117.toInt()
        const val CARD = 0xFF272B33.toInt()
        const val CARD_FOCUS = 0xFFF1F3F4.toInt()
        const val ACC = 0xFF22D3EE.toInt()
        const val TXT = 0xFFE8EAED.toInt()
        const val MUT = 0xFF9AA0A6.toInt()
        const val TRACK = 0xFF232A35.toInt()
        // Pastille des cartes sans affiche : disque translucide, icône plus vive.
        const val CHIP_BG = 0x2622D3EE
        const val CHIP_IC = 0xFF7DE3F4.toInt()
        // Types de cartes.
        const val T_GENRE = 0; const val T_FILM = 1; const val T_SERIE = 2; const val T_AGE = 3; const val T_TV = 4
        /**
         * Same sentinel as the "no genre" group returned by groupOf.
         */
        const val OTHER = 11
    }
}
