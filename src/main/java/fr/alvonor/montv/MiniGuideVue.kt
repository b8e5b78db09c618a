/*
 * Overlays a channel guide on the player: a column of six cards around a selected big card, with
 * the current programme's title, details, progress bar, start and end times, and a clock. The
 * views are built once, lazily, by construire on the first open or by prechauffer. Each open, key
 * press or external move reassigns etat from a MiniGuideRegles call. For a key, the Effet it
 * returns decides whether to rebind, close, or forward to the effet callback. lier fills the cards
 * from the index window written into win and asks MiniGuideDonnees for data, and lierInfos fills
 * the text. One main-looper Handler drives auto-hide (masquer), the delayed rebind (casesDiff) and
 * the 15 s clock tick.
 */
package fr.alvonor.montv

import android.animation.ValueAnimator
import android.app.Activity
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.PaintDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RectShape
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.text.DateFormat
import java.util.Date

/**
 * Mini-guide des chaînes de la file, affiché par-dessus le lecteur.
 */
class MiniGuideVue(
    private val act: Activity,
    root: FrameLayout,
    private val numeros: NumeroChaine,
    private val lutteArretee: () -> Boolean,
    /** Appelé avant d'animer l'apparition. */
    private val aOuvert: () -> Unit,
    private val effet: (MiniGuideRegles.Effet) -> Unit,
) : FrameLayout(act) {

    companion object {
        /** Épaisseur du liseré, en dp. */
        const val LISERE_DP = 3
        /** Période de rafraîchissement de l'horloge. */
        private const val PAS_HORLOGE_MS = 15_000L
    }

    /** État calculé par [MiniGuideRegles]. */
    private var etat = MiniGuideRegles.ouvrir(0, 0, 0, false, 0L)
    /**
     * One queue index per card, written by MiniGuideRegles.fenetre and reused by every lier; a
     * negative value leaves that card empty.
     */
    private val win = IntArray(6)
    /**
     * True from montrer until fermer; it drives visibility and timers, while etat.ouvert decides
     * whether keys are consumed.
     */
    private var affiche = false
    /**
     * Set at the start of construire so later calls return at once; the lateinit views below exist
     * only once this is true.
     */
    private var construit = false
    /** Posé par liberer : empêche une construction tardive. */
    private var liberee = false

    /**
     * Every runnable of the panel is posted here, so liberer can drop them all in one call.
     */
    private val hd = Handler(Looper.getMainLooper())
    /**
     * Six cards; index 1 is the big selected card, higher indices sit above it and index 0 below.
     */
    private lateinit var cases: Array<Case>
    /**
     * Created at the end of construire and set back to null by liberer; while it is null, lier
     * does nothing.
     */
    private var donnees: MiniGuideDonnees? = null

    private lateinit var infos: TextView
    private lateinit var episode: TextView
    private lateinit var resume: TextView
    private lateinit var aide: TextView
    private lateinit var horlogeTxt: TextView
    private lateinit var logoHeure: ImageView
    private lateinit var barre: MiniGuideBarre
    private lateinit var hDebut: TextView
    private lateinit var hFin: TextView
    private lateinit var titre: TextView
    private lateinit var chevHaut: ImageView
    private lateinit var chevBas: ImageView
    private lateinit var chevGauche: ImageView
    private lateinit var chevDroite: ImageView
    /** Format de l'horloge, créé par construire. */
    private var heureFmt: DateFormat? = null
    /** Réutilisée à chaque tic de l'horloge. */
    private val date = Date()
    /**
     * Filled from resources in construire; empty before that.
     */
    private var sPasProgramme = ""
    private var sPasDescription = ""
    private var sASuivre = ""
    private var sDejaDiffuse = ""
    /** Le logo d'heure n'est rechargé que sur changement de chaîne. */
    private var logoHeureCle: String? = null
    /**
     * Remembers whether the summary is currently in the grey no-description colour, so the colour
     * is only set when that state flips.
     */
    private var resumeMuet = false
    /**
     * True while a delayed second binding is pending; cleared by casesDiff and by fermer.
     */
    private var differe = false
    /** Animation de glissement des cases d'un cran. */
    private var glisse: ValueAnimator? = null
    /**
     * Starting vertical offset of the slide, from -sens * pitch.
     */
    private var decalGlisse = 0f
    /**
     * Distance between the bottoms of two stacked side cards (gap + side height), set in
     * construire; one slide step moves the cards by this amount.
     */
    private var pitch = 0
    /**
     * Posted by planifier to close the panel at etat.echeance.
     */
    private val masquer = Runnable { fermer() }
    /**
     * Runs 200 ms after a binding made with retarder, and rebinds only if the panel is still shown
     * and open. Each new move removes and reposts it, so it fires only after moves stop.
     */
    private val casesDiff = Runnable {
        differe = false
        if (affiche && etat.ouvert) lier(0, retarder = false)
    }
    /**
     * Reschedules itself every 15 s while the panel is shown; it stops by returning once affiche
     * is false, and fermer also removes it.
     */
    private val horloge = object : Runnable {
        override fun run() {
            if (!affiche) return
            majHorloge()
            /** La progression du programme avance avec l'horloge. */
            lierInfos()
            hd.postDelayed(this, PAS_HORLOGE_MS)
        }
    }

    /**
     * Reflects whether the panel is displayed, not etat.ouvert.
     */
    val ouvert: Boolean get() = affiche

    private fun dp(v: Int) = Ui.dp(act, v)
    /**
     * Converts dp to pixels as a float; for example 2f at density 2 gives 4 px.
     */
    private fun dpf(v: Float) = v * act.resources.displayMetrics.density
    private fun lp(w: Int, h: Int, g: Int) = LayoutParams(w, h, g)
    /**
     * Size is in sp; every text gets the same dark shadow so it stays readable over video.
     */
    private fun tx(sp: Float, color: Int, gras: Boolean = false) =
        TextView(act).apply {
            textSize = sp; setTextColor(color)
            if (gras) typeface = Typeface.DEFAULT_BOLD
            setShadowLayer(dpf(2f), 0f, dpf(1f), 0x99000000.toInt())
        }

    /** Un seul dessin de chevron, orienté par rotation. */
    private fun chevron(rot: Float, tailleDp: Int): ImageView = ImageView(act).apply {
        // Rotation -90 points up, 90 down, 180 left and 0 right, as used in construire. The
        // START|BOTTOM params set here let callers only adjust margins.
        setImageResource(R.drawable.miniguide_chevron)
        rotation = rot; alpha = 0.85f
        layoutParams = lp(dp(tailleDp), dp(tailleDp), Gravity.START or Gravity.BOTTOM)
    }

    /**
     * Hidden and non-interactive, so until the guide opens it neither shows nor takes focus or
     * touches.
     */
    init {
        visibility = GONE
        isFocusable = false; isClickable = false
        /** Occupe tout le parent, masquée jusqu'à l'ouverture. */
        root.addView(this, LayoutParams(-1, -1))
    }

    /**
     * Builds every child view once; all positions are margins from the bottom-left corner, so the
     * layout is measured upward from the screen's bottom edge.
     */
    private fun construire() {
        if (construit) return
        construit = true
        clipChildren = false; clipToPadding = false
        sPasProgramme = act.getString(R.string.miniguide_pas_de_programme)
        sPasDescription = act.getString(R.string.miniguide_pas_description)
        sASuivre = act.getString(R.string.miniguide_a_suivre)
        sDejaDiffuse = act.getString(R.string.miniguide_deja_diffuse)
        // Uses the app locale and the system 24-hour setting, both read only once, at build time.
        heureFmt = MiniGuideRegles.formatHeure(LangueApp.locale(act), reglage24hSysteme(act))

        val cardX = dp(48)
        val bigW = dp(176); val bigH = dp(99)
        val sideW = dp(144); val sideH = dp(81); val gap = dp(10)
        val bigY = dp(36)
        /** La case du bas ne dépasse que de 24 dp au bas de l'écran. */
        val topY = dp(24) - sideH
        // With pitch = 10 + 81 = 91 dp, side card i has bottom margin 189 + (i - 2) * 91: card 2
        // at 189, 3 at 280, 4 at 371, 5 at 462. The 54 dp between the big card's top (36 + 99 =
        // 135) and card 2 holds the bar and the times.
        val botY = dp(189)
        pitch = gap + sideH

        /** Bandeau dégradé sur 40 % de la hauteur. */
        View(act).apply {
            // The shader factory's resize runs with the drawable's real size, so the gradient
            // always spans the band's actual height.
            background = PaintDrawable().apply {
                setShape(RectShape())
                setShaderFactory(object : ShapeDrawable.ShaderFactory() {
                    override fun resize(w: Int, h: Int): Shader = LinearGradient(
                        0f, 0f, 0f, h.toFloat(),
                        MiniGuideRegles.COULEURS_BANDEAU,
                        MiniGuideRegles.ARRETS_BANDEAU, Shader.TileMode.CLAMP) })
            }
        }.also { addView(it, lp(-1, (act.resources.displayMetrics.heightPixels * 0.40f).toInt(), Gravity.BOTTOM)) }

        /** La case 1 est la grande case sélectionnée. */
        cases = Array(6) { i ->
            if (i == 1) Case(bigW, bigH, true) else Case(sideW, sideH, false)
        }
        /** Cases latérales centrées sur la grande. */
        val sideX = cardX + (bigW - sideW) / 2
        /** Cases 5 à 2 empilées au-dessus de la grande. */
        for (i in 5 downTo 2) addView(cases[i], lp(sideW, sideH, Gravity.START or Gravity.BOTTOM).apply {
            // Card i's bottom margin grows by one pitch per index, stacking cards 2 to 5 upward
            // from botY.
            leftMargin = sideX; bottomMargin = botY + (i - 2) * pitch })
        /** Case 0 sous la grande, presque hors écran. */
        addView(cases[0], lp(sideW, sideH, Gravity.START or Gravity.BOTTOM).apply {
            // topY = 24 - 81 = -57 dp, so card 0's bottom sits 57 dp below the screen edge and
            // only its top 24 dp show.
            leftMargin = sideX; bottomMargin = topY })
        // Added after the side cards, so it is drawn over them.
        addView(cases[1], lp(bigW, bigH, Gravity.START or Gravity.BOTTOM).apply {
            leftMargin = cardX; bottomMargin = bigY })
        /** Cadre clair et lueur autour de la grande case. */
        addView(View(act).apply {
            // The frame is added after the big card and sized like it, so it draws on top; the
            // LayerDrawable paints the glow first and the 3 dp stroke over it.
            background = LayerDrawable(arrayOf<Drawable>(
                Ui.LueurDrawable(act, dpf(8f), 8f),
                GradientDrawable().apply { shape = GradientDrawable.RECTANGLE; setColor(Color.TRANSPARENT)
                    cornerRadius = dpf(8f); setStroke(dp(3), 0xFFF0F3FA.toInt()) }))
        }, lp(bigW, bigH, Gravity.START or Gravity.BOTTOM).apply { leftMargin = cardX; bottomMargin = bigY })
        /** Chevrons autour de la grande case. */
        val chX = cardX + bigW / 2 - dp(7)
        // chX centres a 14 dp chevron on the big card (half its width minus 7 dp). The up chevron
        // sits 2 dp above the card's top, at 36 + 99 + 2 = 137 dp.
        chevHaut = chevron(-90f, 14).also { addView(it, (it.layoutParams as LayoutParams).apply {
            leftMargin = chX; bottomMargin = bigY + bigH + dp(2) }) }
        chevBas = chevron(90f, 14).also { addView(it, (it.layoutParams as LayoutParams).apply {
            // At 22 dp the 14 dp down chevron fills the strip between the screen's lower cards and
            // the big card's bottom at 36 dp.
            leftMargin = chX; bottomMargin = dp(22) }) }
        chevGauche = chevron(180f, 18).also { addView(it, (it.layoutParams as LayoutParams).apply {
            // Vertically centred on the big card: half its height minus half the 18 dp icon.
            leftMargin = cardX - dp(22); bottomMargin = bigY + bigH / 2 - dp(9) }) }
        chevDroite = chevron(0f, 18).also { addView(it, (it.layoutParams as LayoutParams).apply {
            // Gravity is replaced so this chevron is anchored to the right edge rather than the
            // left.
            gravity = Gravity.BOTTOM or Gravity.END; rightMargin = dp(48); bottomMargin = bigY + dp(18) }) }

        /** Texte à droite de la grande case. */
        val textX = cardX + bigW + dp(40)
        // Vertical order: details, episode, summary, then the OK hint.
        val info = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            infos = tx(14f, 0xE6FFFFFF.toInt(), true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
            resume = tx(16f, 0xE6FFFFFF.toInt()).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END; setLineSpacing(0f, 1.1f) }
            // Starts GONE and takes space only when the programme has a subtitle.
            episode = tx(18f, -1).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END; visibility = GONE }
            aide = tx(13f, 0xB3FFFFFF.toInt()).apply { gravity = Gravity.END; maxLines = 1
                // INVISIBLE keeps its space so the column does not shift when lierInfos shows it
                // for a channel other than the playing one.
                text = act.getString(R.string.miniguide_ok_regarder); visibility = INVISIBLE }
            addView(infos, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(4) })
            addView(episode, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(2) })
            addView(resume, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(4) })
            addView(aide, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(2) })
        }
        // Fixed 127 dp height, so text length cannot push the column out of place.
        addView(info, lp(-1, dp(127), Gravity.START or Gravity.BOTTOM).apply {
            leftMargin = textX; rightMargin = dp(76); bottomMargin = dp(8) })

        /** Barre de progression et horaires au-dessus de la grande case. */
        barre = MiniGuideBarre(act).also { addView(it, lp(-1, dp(14), Gravity.START or Gravity.BOTTOM).apply {
            // At 150 dp the bar sits just above the big card's top at 135 dp.
            leftMargin = cardX - dp(6); rightMargin = dp(42); bottomMargin = dp(150) }) }
        hDebut = tx(15f, 0xE6FFFFFF.toInt(), true).also { addView(it, lp(-2, -2, Gravity.START or Gravity.BOTTOM).apply {
            // Start and end times sit above the bar at 166 dp, at the left and right ends.
            leftMargin = cardX; bottomMargin = dp(166) }) }
        hFin = tx(15f, 0xE6FFFFFF.toInt(), true).also { addView(it, lp(-2, -2, Gravity.BOTTOM or Gravity.END).apply {
            rightMargin = dp(48); bottomMargin = dp(166) }) }
        titre = tx(30f, -1, true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END
            gravity = Gravity.CENTER_HORIZONTAL }
        titre.also { addView(it, lp(-1, -2, Gravity.START or Gravity.BOTTOM).apply {
            // Margins keep the title between the two time labels.
            leftMargin = dp(216); rightMargin = dp(110); bottomMargin = dp(168) }) }
        /** Horloge en haut à droite, précédée du logo de la chaîne. */
        val hl = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        // Hidden until lierInfos decides the channel logo should appear.
        logoHeure = ImageView(act).apply { scaleType = ImageView.ScaleType.FIT_CENTER; visibility = GONE }
        horlogeTxt = tx(20f, -1, true)
        hl.addView(logoHeure, LinearLayout.LayoutParams(dp(40), dp(24)).apply { marginEnd = dp(10) })
        hl.addView(horlogeTxt, LinearLayout.LayoutParams(-2, -2))
        addView(hl, lp(-2, -2, Gravity.TOP or Gravity.END).apply { topMargin = dp(32); rightMargin = dp(48) })

        /** Les cases partent du décalage et reviennent à leur place. */
        val ani = ValueAnimator.ofFloat(0f, 1f).apply {
            // Over 140 ms, y = decalGlisse * (1 - fraction) brings every card from its offset back
            // to 0; with decalGlisse = -91 dp, halfway through the fraction the cards sit at -45.5
            // dp.
            duration = 140L; interpolator = DecelerateInterpolator()
            addUpdateListener {
                val y = decalGlisse * (1f - animatedFraction)
                for (c in cases) c.translationY = y
            }
        }
        glisse = ani
        // Data arrives asynchronously; the callback rebinds only while the panel is shown and
        // open.
        donnees = MiniGuideDonnees(act, numeros) { if (affiche && etat.ouvert) lier(0, retarder = false) }
    }

    fun ouvrir(joue: Int, passif: Boolean = false) = ouvrirSur(joue, passif, avecLiaison = true)
    /** Ouvre puis avance d'un cran vers le haut ou le bas. */
    fun parcourir(joue: Int, haut: Boolean) {
        // Opens on the playing channel and then moves one step at once, so the first press already
        // changes the selection.
        ouvrirSur(joue, passif = false, avecLiaison = true)
        if (etat.ouvert) appliquer(if (haut) MiniGuideRegles.Touche.HAUT else MiniGuideRegles.Touche.BAS)
    }
    fun passif(joue: Int) = ouvrirSur(joue, passif = true, avecLiaison = true)
    /**
     * An empty queue returns before anything is built. The playing index is passed as both the
     * selection and the playing channel.
     */
    private fun ouvrirSur(joue: Int, passif: Boolean, avecLiaison: Boolean) {
        val q = Queue.entries
        if (q.isEmpty()) return
        construire()
        val deja = affiche
        etat = MiniGuideRegles.ouvrir(q.size, joue, joue, passif, SystemClock.uptimeMillis())
        // If the rules refuse to open, nothing more happens here.
        if (!etat.ouvert) return
        /** Prévenir et animer seulement à la première ouverture. */
        if (!deja) { aOuvert(); montrer() }
        // Every open re-arms the auto-hide deadline.
        planifier()
        // retarder = true schedules the 200 ms second binding.
        if (avecLiaison) lier(0, retarder = true)
    }

    /** Construit les vues à l'avance. */
    fun prechauffer() { if (!construit && !liberee) construire() }

    private fun montrer() {
        affiche = true
        /** Apparition en fondu. */
        animate().cancel()
        // Alpha is reset to 0 only when the view was hidden; a view caught mid-fade-out fades back
        // in from where it is.
        if (visibility != VISIBLE) { alpha = 0f; visibility = VISIBLE }
        animate().alpha(1f).setDuration(180).withLayer().start()
        // The clock shows the time immediately and then every 15 s; removing first prevents a
        // second tick chain.
        hd.removeCallbacks(horloge); majHorloge(); hd.postDelayed(horloge, PAS_HORLOGE_MS)
    }

    fun fermer() {
        // The state is closed and timers cleared even when nothing is shown, so onKey stops
        // consuming keys at once.
        etat = MiniGuideRegles.ferme(etat)
        hd.removeCallbacks(masquer); hd.removeCallbacks(horloge); hd.removeCallbacks(casesDiff); differe = false
        if (!affiche) return
        affiche = false
        glisse?.cancel()
        // Resets any slide offset so a reopen does not start with shifted cards.
        if (construit) for (c in cases) c.translationY = 0f
        animate().cancel()
        // The end action checks affiche, so a reopen within the 180 ms fade keeps the view visible
        // and its images loaded.
        animate().alpha(0f).setDuration(180).withLayer().withEndAction {
            /** Rouvert pendant le fondu : ne rien masquer. */
            if (!affiche) { visibility = GONE; libererImages() }
        }.start()
    }

    /** Recale la sélection sur l'index donné. */
    fun suivre(idx: Int) {
        // Follows a selection change made outside the panel; the cards rebind only if the rules
        // actually moved the selection.
        if (!affiche) return
        val avant = etat.sel
        etat = MiniGuideRegles.suivre(etat, idx)
        if (etat.sel != avant) lier(0, retarder = true)
    }

    /** La file a changé : les programmes gardés ne valent plus rien. */
    fun fileChangee() {
        // Cached programme data is cleared and the open panel closed.
        donnees?.vider()
        if (affiche) fermer()
    }

    /** Libère tous les chargements possibles. */
    fun liberer() {
        // liberee stops prechauffer from building. The null token removes every runnable and
        // message on the handler, and the null donnees turns lier into a no-op.
        liberee = true
        hd.removeCallbacksAndMessages(null)
        glisse?.cancel()
        donnees?.liberer(); donnees = null
    }

    private fun planifier() {
        // Delay = deadline minus now, floored at 0, so a deadline already past closes on the next
        // loop turn.
        hd.removeCallbacks(masquer); hd.postDelayed(masquer, (etat.echeance - SystemClock.uptimeMillis()).coerceAtLeast(0L))
    }

    private fun majHorloge() {
        // Before construire, heureFmt is null and the clock is left untouched.
        val f = heureFmt ?: return
        date.time = System.currentTimeMillis()
        setT(horlogeTxt, f.format(date))
    }

    /**
     * Relâche les images des cases quand le panneau se ferme ; les fiches
     * de programme restent.
     */
    private fun libererImages() {
        // Image release errors are swallowed. The logo key is reset so the next lierInfos reloads
        // the channel logo.
        if (!construit) return
        try {
            for (c in cases) c.vider()
            Ui.image(logoHeure, null, 1, 1)
        } catch (_: Exception) { }
        logoHeureCle = null
    }

    /** true = touche consommée. */
    fun onKey(code: Int, repeat: Int): Boolean {
        // A closed panel returns false, so the key goes on to other handlers.
        if (!etat.ouvert) return false
        /** OK ou Entrée répétés sont avalés sans effet. */
        val t = when (code) {
            android.view.KeyEvent.KEYCODE_DPAD_UP -> MiniGuideRegles.Touche.HAUT
            android.view.KeyEvent.KEYCODE_DPAD_DOWN -> MiniGuideRegles.Touche.BAS
            android.view.KeyEvent.KEYCODE_DPAD_LEFT -> MiniGuideRegles.Touche.GAUCHE
            android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> MiniGuideRegles.Touche.DROITE
            android.view.KeyEvent.KEYCODE_DPAD_CENTER,
            android.view.KeyEvent.KEYCODE_ENTER -> if (repeat != 0) return true else MiniGuideRegles.Touche.OK
            android.view.KeyEvent.KEYCODE_BACK -> MiniGuideRegles.Touche.RETOUR
            // MENU closes the panel but returns false, so the key is still handled elsewhere.
            android.view.KeyEvent.KEYCODE_MENU -> { fermer(); return false }
            else -> return false
        }
        appliquer(t); return true
    }

    /** Applique une touche et exécute l'effet rendu. */
    private fun appliquer(t: MiniGuideRegles.Touche) {
        val q = Queue.entries
        val borne = t == MiniGuideRegles.Touche.GAUCHE || t == MiniGuideRegles.Touche.DROITE
        /** Bornes du décalage de programme, seulement pour gauche et droite. */
        var avant = 0
        var arriere = 0
        // Left and right get bounds from the selected channel's programmes: arriere is the index
        // of the programme now airing, avant the count after it. With 5 end times and base index
        // 2, both are 2. Without data both stay 0.
        if (borne) {
            val fiche = q.getOrNull(etat.sel)?.let { donnees?.fiche(it) }
            if (fiche != null) {
                val i = MiniGuideRegles.baseProgramme(fiche.fins, System.currentTimeMillis())
                avant = (fiche.fins.size - 1 - i).coerceAtLeast(0)
                arriere = i
            }
        }
        val avantSel = etat.sel; val avantDecal = etat.decalage
        // The rules also get lutteArretee(), the clock, and the two bounds just computed.
        val (nouveau, geste) = MiniGuideRegles.touche(etat, t, lutteArretee(),
            SystemClock.uptimeMillis(), arriere, avant)
        etat = nouveau
        when (geste) {
            // Any handled move re-arms auto-hide. A changed selection rebinds with sens 1 or -1,
            // which triggers the slide; a changed programme offset only refreshes the text.
            MiniGuideRegles.Effet.Rien -> { planifier()
                when {
                    etat.sel != avantSel -> lier(if (etat.sel > avantSel) 1 else -1, retarder = true)
                    etat.decalage != avantDecal -> lierInfos()
                }
            }
            MiniGuideRegles.Effet.Fermer -> fermer()
            is MiniGuideRegles.Effet.Regarder -> { planifier(); lier(0, retarder = false); effet(geste) }
            // These effects close the panel before the callback runs.
            MiniGuideRegles.Effet.Fiche, MiniGuideRegles.Effet.ReprendreIci -> { fermer(); effet(geste) }
            else -> {}
        }
    }

    /**
     * Lie les cases à la fenêtre autour de la sélection. Si la file a changé
     * de taille, le panneau se ferme.
     */
    private fun lier(sens: Int, retarder: Boolean) {
        // Does nothing until construire has created the data source.
        val donnees = donnees ?: return
        val q = Queue.entries
        // A queue whose size no longer matches the state makes the window indices unreliable, so
        // the panel closes instead.
        if (q.size != etat.taille) { fermer(); return }
        if (retarder) {
            differe = true
            hd.removeCallbacks(casesDiff); hd.postDelayed(casesDiff, 200L)
        }
        // fenetre writes the six indices around the selection into win.
        MiniGuideRegles.fenetre(etat, win)
        // Data is requested for the queue around the current selection.
        donnees.demander(q, etat.sel)
        val maintenant = System.currentTimeMillis()
        for (i in 0 until 6) {
            // A negative index gives a null entry, which hides that card.
            val e2 = win[i].takeIf { it >= 0 }?.let { q[it] }
            /** Chaque case reçoit la fiche de sa propre chaîne. */
            cases[i].lier(e2, e2?.let { donnees.fiche(it) }, maintenant, true)
        }
        // The up chevron dims at the last index and the down chevron at 0, because higher indices
        // sit above the big card.
        chevHaut.alpha = if (etat.sel < etat.taille - 1) 0.85f else 0.3f
        chevBas.alpha = if (etat.sel > 0) 0.85f else 0.3f
        lierInfos()
        // Only a move of the selection triggers the slide.
        if (sens != 0) glisser(sens)
    }

    /** Fait glisser les cases d'un cran dans le sens donné. */
    private fun glisser(sens: Int) {
        // Null before construire, in which case no slide happens.
        val ani = glisse ?: return
        // The cards jump to -sens * pitch and animate back to 0; with sens 1 and pitch 91 dp they
        // start 91 dp up.
        decalGlisse = -sens * pitch.toFloat()
        for (c in cases) c.translationY = decalGlisse
        // Cancel then start restarts from fraction 0 even mid-slide, so rapid presses never stack
        // offsets.
        ani.cancel(); ani.start()
    }

    /**
     * Skips the assignment when the text is already equal, avoiding needless relayouts on every
     * clock tick.
     */
    private fun setT(t: TextView, s: CharSequence) { if (t.text != s) t.text = s }

    /** Met à jour titre, infos, horaires et logo de la chaîne sélectionnée. */
    private fun lierInfos() {
        val e = Queue.entries.getOrNull(etat.sel) ?: return
        // MiniGuideRegles decides whether the logo shows, from the selection, playing index and
        // poster.
        val logo = MiniGuideRegles.logoHeureVisible(etat.sel, etat.joue, e.poster)
        if (logo) {
            // The image is reloaded only when the channel key changes.
            if (e.key != logoHeureCle) { logoHeureCle = e.key; Ui.image(logoHeure, e.poster, dp(40), dp(24), fit = true) }
            logoHeure.visibility = VISIBLE
        } else logoHeure.visibility = GONE
        // The OK hint shows only while browsing a channel other than the playing one.
        aide.visibility = if (etat.sel != etat.joue) VISIBLE else INVISIBLE
        val fiche = donnees?.fiche(e)
        if (fiche == null) {
            // Without data, the title is the part of the entry title before " · ", passed through
            // Catalog.displayTitle; "A · B" gives "A". If that throws, the raw title is used.
            setT(titre, try { Catalog.displayTitle(e.title.substringBefore(" · ")) } catch (_: Exception) { e.title })
            setT(infos, ""); episode.visibility = GONE; resume.visibility = INVISIBLE
            barre.visibility = INVISIBLE; hDebut.visibility = INVISIBLE; hFin.visibility = INVISIBLE
            chevGauche.alpha = 0.3f; chevDroite.alpha = 0.3f; return
        }
        val maintenant = System.currentTimeMillis()
        // Index of the programme airing now shifted by etat.decalage, or negative when none exists
        // there.
        val s = MiniGuideRegles.indexProgramme(fiche.debuts, fiche.fins, maintenant, etat.decalage)
        if (s < 0) {
            /** Aucun programme à ce décalage. */
            setT(titre, fiche.titreSans.ifEmpty { fiche.nom })
            setT(infos, fiche.infosSans.ifEmpty { sPasProgramme })
            episode.visibility = GONE; resume.visibility = INVISIBLE
            barre.visibility = INVISIBLE; hDebut.visibility = INVISIBLE; hFin.visibility = INVISIBLE
            chevGauche.alpha = 0.3f; chevDroite.alpha = 0.3f; return
        }
        val p = fiche.progs[s]
        // position gives -1 for a programme already aired, 1 for one still to come, and anything
        // else for the current one.
        setT(titre, when (MiniGuideRegles.position(p.start, p.stop, maintenant)) {
            -1 -> "$sDejaDiffuse · ${p.title}"
            1 -> "$sASuivre · ${p.title}"
            else -> p.title
        })
        setT(infos, fiche.infos[s])
        // The subtitle list may be shorter than the programme list, hence getOrNull.
        val ep = fiche.sousTitres.getOrNull(s).orEmpty()
        if (ep.isEmpty()) episode.visibility = GONE else { setT(episode, ep); episode.visibility = VISIBLE }
        val vide = p.desc.isBlank()
        resume.visibility = VISIBLE
        setT(resume, when {
            vide -> sPasDescription
            // Newlines become spaces so the two-line summary uses its full width.
            p.desc.indexOf('\n') >= 0 -> p.desc.replace('\n', ' ')
            else -> p.desc
        })
        if (vide != resumeMuet) { resumeMuet = vide; resume.setTextColor(if (vide) 0xFFB3B3B3.toInt() else 0xE6FFFFFF.toInt()) }
        barre.visibility = VISIBLE; hDebut.visibility = VISIBLE; hFin.visibility = VISIBLE
        barre.regler(MiniGuideRegles.progression(p.start, p.stop, maintenant))
        /** Heures déjà formatées par la fiche. */
        setT(hDebut, fiche.heuresDebut[s]); setT(hFin, fiche.heuresFin[s])
        // Offsets run from -base to fins.size - 1 - base; with base 2 and 5 end times that is -2
        // to 2, and each chevron dims at its end.
        val base = MiniGuideRegles.baseProgramme(fiche.fins, maintenant)
        chevGauche.alpha = if (etat.decalage > -base) 0.85f else 0.3f
        chevDroite.alpha = if (etat.decalage < fiche.fins.size - 1 - base) 0.85f else 0.3f
    }

    /** Une case du quadrillage : image plein cadre, repli sur le logo puis le nom. */
    private inner class Case(val larg: Int, val haut: Int, val grand: Boolean) : FrameLayout(act) {
        /**
         * The full-frame thumbnail; it hides the logo and name whenever it is loaded.
         */
        private val vis = ImageView(act).apply { scaleType = ImageView.ScaleType.CENTER_CROP; visibility = GONE }
        private val logo = ImageView(act).apply { scaleType = ImageView.ScaleType.FIT_CENTER
            // The bottom padding leaves room for the channel number.
            setPadding(dp(14), dp(8), dp(14), dp(if (grand) 26 else 22)); visibility = GONE }
        private val nom = TextView(act).apply { textSize = if (grand) 15f else 12f; setTextColor(0xE6FFFFFF.toInt())
            typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER
            maxLines = 2; ellipsize = TextUtils.TruncateAt.END; setPadding(dp(8), dp(6), dp(8), dp(20)); visibility = GONE }
        private val num = tx(if (grand) 20f else 16f, -1).apply { setShadowLayer(dpf(3f), 0f, dpf(1f), 0x99000000.toInt()); visibility = GONE }

        /** Ce que la case doit montrer. */
        private var visVoulu = ""
        private var logoVoulu = ""
        private var nomVoulu = ""
        /** Ce qui est effectivement chargé. */
        private var visU = ""
        private var logoU = ""
        /** Dernières adresses en échec, à ne pas redemander. */
        private var visEchec = ""
        private var logoEchec = ""

        init {
            background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(0xFF2F63C4.toInt(), 0xFF1D3F8C.toInt())).apply { cornerRadius = dpf(8f) }
            /** Découpe le contenu aux coins arrondis. */
            outlineProvider = ViewOutlineProvider.BACKGROUND
            // Clipping to the background outline keeps images inside the rounded corners.
            clipToOutline = true
            addView(vis, LayoutParams(-1, -1))
            addView(logo, LayoutParams(-1, -1))
            addView(nom, LayoutParams(-1, -1, Gravity.CENTER))
            addView(num, lp(-2, -2, Gravity.BOTTOM or Gravity.END).apply { rightMargin = dp(8); bottomMargin = dp(4) })
        }

        /** @param images faux : aucune image n'est demandée, seul le nom s'affiche. */
        fun lier(e: Entry?, f: Fiche?, maintenant: Long, images: Boolean = true) {
            // A missing entry hides the card but keeps its slot, releasing images only on the
            // first switch to INVISIBLE.
            if (e == null) { if (visibility != INVISIBLE) { visibility = INVISIBLE; vider() }; return }
            visibility = VISIBLE
            val m = f?.numeroTexte.orEmpty()
            if (num.text != m) num.text = m
            num.visibility = if (m.isEmpty()) GONE else VISIBLE
            // With images false, nothing is requested and only the name can show.
            val v = (if (images) f?.visuel(maintenant) else null).orEmpty()
            // A thumbnail that failed last time is not requested again; only the latest failure is
            // remembered.
            visVoulu = if (v == visEchec) "" else v
            logoVoulu = (if (images) e.poster else null).orEmpty()
            nomVoulu = f?.nom ?: ""
            appliquer()
        }

        /** Charge la première image qui a quelque chose à offrir : logo si
         * la vignette manque, nom si le logo manque aussi. */
        fun appliquer() {
            // Loads only when the wanted thumbnail differs from the loaded one, so repeated
            // bindings of the same channel cost nothing.
            if (visVoulu != visU) {
                visU = visVoulu
                if (visU.isEmpty()) { Ui.image(vis, null, 1, 1); vis.visibility = GONE }
                else { val u = visU; vis.visibility = VISIBLE
                    // The failure callback acts only if this URL is still current, recording it
                    // and falling back to the logo through a fresh appliquer.
                    Ui.image(vis, u, larg, haut, onFail = {
                        if (visU == u) { visEchec = u; visVoulu = ""; appliquer() } }) }
            }
            /** La vignette porte la case : ni logo ni nom ne la couvrent. */
            if (visU.isNotEmpty()) { viderLogo(); nom.visibility = GONE; return }
            // A logo that failed last time counts as absent.
            val cible = if (logoVoulu == logoEchec) "" else logoVoulu
            if (cible != logoU) {
                logoU = cible
                if (cible.isEmpty()) { Ui.image(logo, null, 1, 1); logo.visibility = GONE }
                else { logo.visibility = VISIBLE
                    // The target size subtracts the big card's padding, 14 + 14 dp across and 8 +
                    // 26 dp down. On failure the logo is recorded and appliquer falls back to the
                    // name.
                    Ui.image(logo, cible, larg - dp(28), haut - dp(34), fit = true, onFail = {
                        if (logoU == cible) { logoEchec = cible; appliquer() } }) }
            }
            /** Le nom ne s'affiche que sans logo. */
            if (logoU.isEmpty()) {
                nom.visibility = VISIBLE; if (nom.text != nomVoulu) nom.text = nomVoulu
            } else nom.visibility = GONE
        }

        /** Relâche le logo s'il était posé. */
        private fun viderLogo() { if (logoU.isNotEmpty()) {
            // Resets logoU so a later binding loads the logo again.
            Ui.image(logo, null, 1, 1); logo.visibility = GONE; logoU = "" } }

        /**
         * Clears wanted, loaded and failed values alike, so the next lier starts over and retries
         * URLs that had failed.
         */
        fun vider() {
            Ui.image(vis, null, 1, 1); Ui.image(logo, null, 1, 1)
            vis.visibility = GONE; logo.visibility = GONE; nom.visibility = GONE; num.visibility = GONE
            num.text = ""
            visVoulu = ""; logoVoulu = ""; nomVoulu = ""; visU = ""; logoU = ""; visEchec = ""; logoEchec = ""
        }
    }
}
