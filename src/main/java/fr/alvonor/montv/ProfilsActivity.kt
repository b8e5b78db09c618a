/*
 * Runs one activity that lets the user pick, manage, add and edit profiles, rebuilding the whole
 * view tree each time the current screen changes. The `ecran` field picks the screen. Every
 * navigation step sets it, and for add or edit also the return fields `ajoutDepuis` or
 * `precedent`, then calls render. Render sends control to one builder, which assembles a
 * LinearLayout and hands it to poser to become the content view. The form's working values live in
 * the edit* fields: ouvrirEdition or nouveauProfil fill them, ecranEdition and its listeners
 * update them, and enregistrer reads them. Guarded actions are chained as callbacks through
 * exigerResponsable and exigerCode, whose pending step waits in apresCode until the code screen
 * returns a result.
 */
package fr.alvonor.montv

import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.Layout
import android.text.TextUtils
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * Profils — choix, gestion, ajout et édition des profils (navigation TV au D-pad
 * ou tactile).
 */
class ProfilsActivity : LbcActivity() {

    /**
     * The four screens of the page; render maps each value to exactly one builder method.
     */
    enum class Ecran { CHOIX, GESTION, AJOUT, EDITION }

    /**
     * Screen currently shown. onCreate starts on CHOIX when the intent's "mode" extra is "choix",
     * otherwise on GESTION.
     */
    private var ecran = Ecran.CHOIX
    /**
     * Screen that the edit form returns to on back, cancel, successful modification or deletion.
     * ouvrirEdition sets it from its caller and nouveauProfil sets it to AJOUT.
     */
    private var precedent = Ecran.GESTION
    /**
     * Screen that the add screen returns to on back. It is also where a newly created profile
     * lands, and onResume uses it once the device becomes connected.
     */
    private var ajoutDepuis = Ecran.CHOIX

    /**
     * Null means the form is creating a new profile; otherwise it holds the id of the profile
     * being edited. These edit fields outlive re-renders because ecranEdition reads them each time
     * it rebuilds the form.
     */
    private var editId: String? = null
    private var editNom = ""
    /**
     * Index into Profils.COULEURS, not a colour value; swatch i is selected when this equals i.
     */
    private var editCouleur = 0
    private var editEnfant = false
    /**
     * Set by enregistrer when Profils.verifierNom rejects the name, shown under the name field on
     * the next render, and cleared whenever a form is opened.
     */
    private var erreurNom: String? = null

    /** Vrai si la page a été ouverte en mode « choix ». */
    private var origineChoix = false

    /** Suite à exécuter après la vérification du code d'un profil. */
    private var apresCode: (() -> Unit)? = null

    /** Vrai quand on attend le retour d'une activité de connexion ou de la page locale. */
    private var retourSync = false

    /**
     * Lazy because the intent is read on first use. It is true only on a TV device when the caller
     * did not pass "tactile" = true, and it drives widths, grid columns and keyboard handling.
     */
    private val tv by lazy { Device.isTv(this) && !intent.getBooleanExtra("tactile", false) }
    /**
     * Upper bound on profile count. It hides the "+" tile and the add card, and makes
     * ouvrirEdition (new profile) and ouvrirAjout refuse with a toast.
     */
    private val MAX_PROFILS = 6

    // ----- Cycle de vie ---------------------------------------------------

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        origineChoix = intent.getStringExtra("mode") == "choix"
        ecran = if (origineChoix) Ecran.CHOIX else Ecran.GESTION
        // A plain frame with the page background is installed first, so the window is not empty
        // while exigerResponsable below is still pending.
        setContentView(FrameLayout(this).apply { background = fond() })
        // Hors écran de choix, un profil enfant actif doit faire valider un responsable.
        if (ecran != Ecran.CHOIX && Profils.enfantActif(this) && !Profils.responsableValide()) {
            // The first callback draws the initial screen once a responsible adult is validated;
            // the second closes the activity.
            Profils.exigerResponsable(this, { render() }, { finish() })
            return
        }
        render()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Only when opened in choice mode, the boot cover is hidden once the window has focus. Any
        // exception is swallowed so the picker still shows.
        if (hasFocus && origineChoix) {
            try {
                BootCover.hide(this)
            } catch (_: Exception) {}
        }
    }

    override fun onResume() {
        super.onResume()
        // retourSync is set only just before starting the local page or SyncActivity, so ordinary
        // resumes do not rebuild the screen.
        if (!retourSync) return
        retourSync = false
        // Once the device is connected, the add screen is left for the screen it was opened from.
        if (ecran == Ecran.AJOUT && Sync.connecte(this)) { ecran = ajoutDepuis }
        // The edit form is not rebuilt here, so the form in progress keeps its views.
        if (ecran != Ecran.EDITION) render()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back mirrors the on-screen buttons: the form returns to precedent, the add screen to
        // ajoutDepuis, management to CHOIX only when the activity was opened in choice mode, and
        // the picker closes the activity.
        when (ecran) {
            Ecran.EDITION -> { ecran = precedent; render() }
            Ecran.AJOUT -> { ecran = ajoutDepuis; render() }
            Ecran.GESTION -> {
                if (origineChoix) { ecran = Ecran.CHOIX; render() } else finish()
            }
            Ecran.CHOIX -> finish()
        }
    }

    // ----- Outillage ------------------------------------------------------

    private fun dp(v: Int) = Ui.dp(this, v)
    private fun shape(color: Int, r: Int, stroke: Int = 0, sc: Int = 0) =
        Ui.rounded(this, color, r, stroke, sc)

    /**
     * Margins are taken in the order top, bottom, left, right, unlike setMargins, and are already
     * pixel values, so callers pass dp(...). Width and height -1 and -2 are MATCH_PARENT and
     * WRAP_CONTENT.
     */
    private fun lp(w: Int, h: Int, top: Int = 0, bottom: Int = 0, left: Int = 0, right: Int = 0) =
        LinearLayout.LayoutParams(w, h).apply { setMargins(left, top, right, bottom) }

    /** Fond sombre, commun à tous les écrans de la page. */
    private fun fond() = GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0xFF161B24.toInt(), 0xFF0E1117.toInt())
    )

    /**
     * Filled circle used behind initials and as the child badge.
     */
    private fun oval(color: Int) = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(color) }

    /** Pastille arrondie contenant une icône. */
    private fun chipBox(icon: String): Pair<FrameLayout, ImageView> {
        // When Ic.image returns null an empty ImageView keeps the icon's slot, so the chip keeps
        // its layout.
        val iv = Ic.image(this, icon, 0xFF7DE3F4.toInt()) ?: ImageView(this)
        val box = FrameLayout(this).apply {
            background = shape(0x2622D3EE, 13)
            addView(iv, FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER))
        }
        // Both views are returned so that carte can recolour the icon and swap the chip background
        // on focus.
        return box to iv
    }

    private fun txt(s: String, sp: Float, color: Int, bold: Boolean, light: Boolean) = TextView(this).apply {
        text = s; textSize = sp; setTextColor(color)
        // No hyphenation and the simple break strategy, so names and labels wrap only at plain
        // word boundaries.
        hyphenationFrequency = Layout.HYPHENATION_FREQUENCY_NONE
        breakStrategy = Layout.BREAK_STRATEGY_SIMPLE
        if (bold) setTypeface(Typeface.DEFAULT_BOLD)
        // Applied after the bold call, so light wins when both flags are true.
        if (light) typeface = Typeface.create("sans-serif-light", Typeface.NORMAL)
    }

    /**
     * First character of the trimmed name, uppercased, for example "  élodie" gives "É". A blank
     * name gives "?".
     */
    private fun initiale(nom: String): String =
        nom.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "?"

    /** Avatar : photo du compte si définie, sinon rond de couleur à l'initiale,
     *  avec pastille enfant. */
    private fun avatar(p: Profils.P, taille: Int, gris: Boolean = false): View {
        // Grey mode is used for profiles pending deletion: it takes a neutral fill and skips the
        // account photo entirely.
        val bg = if (gris) 0xFF5F6368.toInt() else Profils.COULEURS[p.couleur]
        // Any Throwable from the photo lookup falls back to the coloured initial circle.
        val photo = if (gris) null else try {
            PhotoCompte.pour(this, p.id, p.enfant)
        } catch (_: Throwable) {
            null
        }
        val rond = if (photo != null) ImageView(this).apply {
            // With a photo, the name goes into contentDescription, since no text is drawn.
            setImageBitmap(PhotoCompte.rond(photo, dp(taille))); contentDescription = Profils.nomAffiche(this@ProfilsActivity, p.nom)
        } else TextView(this).apply {
            text = initiale(Profils.nomAffiche(this@ProfilsActivity, p.nom)); gravity = Gravity.CENTER
            setTextColor(0xFF0E1117.toInt()); setTypeface(Typeface.DEFAULT_BOLD)
            // Initial sized at 44% of the diameter in dip, for example 84 gives about 37 dip.
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, taille * 0.44f); background = oval(bg)
        }
        return FrameLayout(this).apply {
            addView(rond, FrameLayout.LayoutParams(dp(taille), dp(taille)))
            if (p.enfant) {
                // Child badge is 38% of the avatar size, with a floor of 20 before dp conversion.
                // Size 52 gives 19.76, truncated to 19 and raised to 20; size 92 gives 34.
                val dot = dp((taille * 0.38f).toInt().coerceAtLeast(20))
                val pastille = FrameLayout(this@ProfilsActivity).apply {
                    background = oval(0xFF22D3EE.toInt())
                    // Badge icon takes 3/5 of the badge diameter and is centred; the badge sits at
                    // the bottom-end corner.
                    addView(Ic.image(this@ProfilsActivity, "kid", 0xFF06222A.toInt()) ?: ImageView(this@ProfilsActivity),
                        FrameLayout.LayoutParams(dot * 3 / 5, dot * 3 / 5, Gravity.CENTER))
                }
                addView(pastille, FrameLayout.LayoutParams(dot, dot, Gravity.BOTTOM or Gravity.END))
            }
        }
    }

    /** Carte navigable (D-pad + tactile), avec halo de focus et libellés contrastés. */
    private fun carte(box: LinearLayout, titres: List<TextView>, discrets: List<TextView>, rayon: Int,
                      chip: Pair<FrameLayout, ImageView>?, action: () -> Unit) = box.apply {
        isFocusable = true; isClickable = true
        // StateListDrawable returns the first matching state set, so focused must precede pressed
        // and the empty default set must come last.
        background = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), Ui.avecAnneau(this@ProfilsActivity, shape(0xFFF1F3F4.toInt(), rayon), rayon))
            addState(intArrayOf(android.R.attr.state_pressed), shape(0xFF343A44.toInt(), rayon))
            addState(intArrayOf(), shape(0xFF272B33.toInt(), rayon))
        }
        setOnClickListener { action() }
        // Focus puts a light surface under the card, so titles, secondary labels and the chip
        // switch to dark colours. This listener replaces any earlier one, which is why
        // ecranEdition chains its own after calling carte.
        setOnFocusChangeListener { v, focused ->
            titres.forEach { it.setTextColor(if (focused) 0xFF1B1C1E.toInt() else 0xFFE8EAED.toInt()) }
            discrets.forEach { it.setTextColor(if (focused) 0xFF3C4043.toInt() else 0xFF9AA0A6.toInt()) }
            chip?.let {
                it.second.setColorFilter(if (focused) 0xFF06222A.toInt() else 0xFF7DE3F4.toInt())
                it.first.background = shape(if (focused) 0xFF22D3EE.toInt() else 0x2622D3EE, 13)
            }
            Ui.focusFx(v, focused, 1.04f, true)
        }
    }

    private fun bouton(label: String, principal: Boolean, danger: Boolean, action: () -> Unit) =
        TextView(this).apply {
            text = label; textSize = 18f; setTypeface(Typeface.DEFAULT_BOLD); gravity = Gravity.CENTER
            // Primary buttons use the accent fill; otherwise the neutral fill, with red text when
            // danger is set.
            val bg = if (principal) 0xFF22D3EE.toInt() else 0xFF272B33.toInt()
            val fg = if (principal) 0xFF06222A.toInt() else if (danger) 0xFFF87171.toInt() else 0xFFE8EAED.toInt()
            setTextColor(fg); minimumHeight = dp(58)
            isFocusable = true; isClickable = true
            background = StateListDrawable().apply {
                addState(intArrayOf(android.R.attr.state_focused), Ui.avecAnneau(this@ProfilsActivity, shape(0xFFF1F3F4.toInt(), 22), 22, false, bg))
                addState(intArrayOf(android.R.attr.state_pressed), shape(if (principal) 0xFF1BB4CC.toInt() else 0xFF343A44.toInt(), 22))
                addState(intArrayOf(), shape(bg, 22))
            }
            setOnFocusChangeListener { v, focused ->
                setTextColor(if (focused) (if (danger) 0xFFB91C1C.toInt() else 0xFF1B1C1E.toInt()) else fg)
                Ui.focusFx(v, focused, 1.03f, true)
            }
            setOnClickListener { action() }
        }

    /** Centre le contenu (largeur bornée sur la TV) et lui donne le focus initial. */
    private fun poser(contenu: LinearLayout, focus: View? = null) {
        // Every render ends here: the content goes into a padded column, the column into a frame,
        // and the frame into a ScrollView, which then replaces the whole content view. Clipping is
        // disabled at each level so focus scaling and rings are not cut off.
        val colonne = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            clipChildren = false; clipToPadding = false
            setPadding(dp(if (tv) 24 else 20), dp(if (tv) 28 else 32), dp(if (tv) 24 else 20), dp(28))
            addView(contenu, LinearLayout.LayoutParams(-1, -2))
        }
        val racine = ScrollView(this).apply {
            background = fond(); isFillViewport = true; isVerticalScrollBarEnabled = false
            clipChildren = false; clipToPadding = false
            addView(FrameLayout(this@ProfilsActivity).apply {
                clipChildren = false
                clipToPadding = false
                addView(
                    colonne,
                    FrameLayout.LayoutParams(
                        if (tv) dp(760) else LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER_HORIZONTAL
                    )
                )
            }, ViewGroup.LayoutParams(-1, -2))
        }
        setContentView(racine)
        // Focus is requested in a post so it runs after the new tree is attached. A null focus
        // leaves focus to the framework.
        if (focus != null) focus.post { focus.requestFocus() }
    }

    private fun entete(titre: String, phrase: String, avecLogo: Boolean) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL; clipChildren = false
        // The logo is shown only on the choice screen header; its size is 56 dp on TV and 44 dp on
        // touch.
        if (avecLogo) addView(ImageView(this@ProfilsActivity).apply {
            setImageResource(R.drawable.logo); scaleType = ImageView.ScaleType.FIT_CENTER
        }, lp(dp(if (tv) 56 else 44), dp(if (tv) 56 else 44), 0, dp(14), 0, 0))
        addView(txt(titre, if (tv) 34f else 28f, 0xFFE8EAED.toInt(), false, true).apply { gravity = Gravity.CENTER_HORIZONTAL })
        addView(txt(phrase, 16f, 0xFF9AA0A6.toInt(), false, false).apply {
            gravity = Gravity.CENTER_HORIZONTAL; setLineSpacing(0f, 1.1f); setPadding(0, dp(10), 0, 0)
        })
    }

    // ----- Dispatch des écrans -------------------------------------------

    fun render() {
        // Public entry point for redrawing the current screen; the callbacks passed to
        // Profils.exigerResponsable and the dialogs call it after state changes.
        when (ecran) {
            Ecran.CHOIX -> ecranChoix()
            Ecran.GESTION -> ecranGestion()
            Ecran.AJOUT -> ecranAjout()
            Ecran.EDITION -> ecranEdition()
        }
    }

    // ----- Choix ----------------------------------------------------------

    private fun ecranChoix() {
        // List and active id are read fresh on each render, so returning to this screen reflects
        // any creation, change or deletion.
        val liste = Profils.liste(this)
        val actif = Profils.actifId(this)
        var focusInitial: View? = null

        val c = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL; clipChildren = false; clipToPadding = false
        }
        c.addView(entete(s(this, R.string.profils_choix_titre), s(this, R.string.profils_choix_phrase), true),
            lp(-1, -2, 0, dp(26), 0, 0))

        // Tuiles : 4 colonnes (TV) ou 2 (tactile).
        val tuiles = mutableListOf<View>()
        liste.forEach { p ->
            val nom = txt(Profils.nomAffiche(this, p.nom), if (tv) 19f else 17f, 0xFFE8EAED.toInt(), true, false).apply {
                gravity = Gravity.CENTER_HORIZONTAL; maxLines = 1; ellipsize = TextUtils.TruncateAt.END
            }
            val protegee = Verrou.protege(this, p.id)
            val etat = txt(
                when {
                    // One status line per tile, by priority: current profile, then child, then
                    // code-protected. Otherwise a single space keeps the line height so tiles stay
                    // aligned.
                    actif == p.id -> s(this, R.string.profils_etat_en_cours)
                    p.enfant -> s(this, R.string.profils_etat_enfant)
                    protegee -> s(this, R.string.profils_etat_protege)
                    else -> " "
                }, 13f, 0xFF9AA0A6.toInt(), false, false
            ).apply { gravity = Gravity.CENTER_HORIZONTAL }

            val box = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
                setPadding(dp(10), dp(18), dp(10), dp(14))
                addView(avatar(p, if (tv) 92 else 76), lp(-2, -2, 0, dp(12), 0, 0))
                addView(nom, lp(-1, -2, 0, 0, 0, 0))
                addView(etat, lp(-1, -2, dp(2), 0, 0, 0))
                // Spoken label joins the name with the child, protected and current markers that
                // apply, separated by ", ".
                contentDescription = listOfNotNull(Profils.nomAffiche(this@ProfilsActivity, p.nom),
                    if (p.enfant) s(this@ProfilsActivity, R.string.profils_cd_enfant) else null,
                    if (protegee) s(this@ProfilsActivity, R.string.profils_cd_protege) else null,
                    if (actif == p.id) s(this@ProfilsActivity, R.string.profils_cd_en_cours) else null).joinToString(", ")
            }
            carte(box, listOf(nom), listOf(etat), 22, null) { choisir(p) }
            tuiles.add(box)
            // Focus starts on the active profile's tile. The fallback at the end of the method is
            // the first tile, then nothing if the list is empty.
            if (actif == p.id) focusInitial = box
        }

        // Tuile « + » tant que la limite de profils n'est pas atteinte.
        if (liste.size < MAX_PROFILS) {
            val plus = TextView(this).apply {
                text = "+"; gravity = Gravity.CENTER; setTextColor(0xFF22D3EE.toInt()); setTextSize(TypedValue.COMPLEX_UNIT_DIP, if (tv) 40f else 34f)
                background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(0x2622D3EE); setStroke(dp(2), 0xFF22D3EE.toInt()) }
            }
            val nom = txt(s(this, R.string.profils_ajouter), if (tv) 19f else 17f, 0xFFE8EAED.toInt(), true, false).apply { gravity = Gravity.CENTER_HORIZONTAL }
            val etat = txt(" ", 13f, 0xFF9AA0A6.toInt(), false, false).apply { gravity = Gravity.CENTER_HORIZONTAL }
            val box = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
                setPadding(dp(10), dp(18), dp(10), dp(14))
                addView(plus, lp(dp(if (tv) 92 else 76), dp(if (tv) 92 else 76), 0, dp(12), 0, 0))
                addView(nom, lp(-1, -2, 0, 0, 0, 0)); addView(etat, lp(-1, -2, dp(2), 0, 0, 0))
                contentDescription = s(this@ProfilsActivity, R.string.profils_cd_ajouter)
            }
            carte(box, listOf(nom), listOf(etat), 22, null) { ouvrirAjout(Ecran.CHOIX) }
            tuiles.add(box)
        }

        val colonnes = if (tv) 4 else 2
        // TV row width is columns × 176 dp: each cell is 164 dp wide plus 6 dp margins on both
        // sides, so 4 columns give 704 dp.
        c.addView(grille(tuiles, colonnes), lp(if (tv) dp(colonnes * 176) else -1, -2, 0, dp(18), 0, 0))

        // Gestion des profils, réservée à un responsable.
        val (boxReg, iconReg) = chipBox("settings")
        val tReg = txt(s(this, R.string.profils_gerer_titre), 17f, 0xFFE8EAED.toInt(), true, false)
        val dReg = txt(s(this, R.string.profils_gerer_sous), 13f, 0xFF9AA0A6.toInt(), false, false).apply { setPadding(0, dp(2), 0, 0) }
        val gerer = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(14), dp(12), dp(14), dp(12)); minimumHeight = dp(64)
            addView(boxReg, lp(dp(42), dp(42), 0, 0, 0, dp(14)))
            addView(LinearLayout(this@ProfilsActivity).apply {
                orientation = LinearLayout.VERTICAL; addView(tReg); addView(dReg)
            }, LinearLayout.LayoutParams(0, -2, 1f))
        }
        carte(gerer, listOf(tReg), listOf(dReg), 20, boxReg to iconReg) {
            // Management opens only through exigerResponsable, and only a success callback is
            // passed.
            Profils.exigerResponsable(this, { ecran = Ecran.GESTION; render() })
        }
        c.addView(gerer, lp(if (tv) dp(colonnes * 176) else -1, -2, 0, 0, 0, 0))

        // Initial focus: the active tile if one was found, else the first tile (possibly the "+"
        // tile), else none.
        poser(c, focusInitial ?: tuiles.firstOrNull())
    }

    /** Grille : cellules de 164 dp (TV) ou de largeurs égales (tactile). */
    private fun grille(cellules: List<View>, colonnes: Int): LinearLayout =
        LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; clipChildren = false; clipToPadding = false
            // Cells are split into rows of `colonnes`. On TV each cell is a fixed 164 dp and rows
            // are centred; on touch cells share the width equally by weight.
            cellules.chunked(colonnes).forEach { ligne ->
                addView(LinearLayout(this@ProfilsActivity).apply {
                    orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_HORIZONTAL
                    clipChildren = false; clipToPadding = false
                    ligne.forEach { v ->
                        val ag = if (tv) LinearLayout.LayoutParams(dp(164), -2)
                        else LinearLayout.LayoutParams(0, -2, 1f)
                        ag.setMargins(dp(6), dp(6), dp(6), dp(6))
                        addView(v, ag)
                    }
                    // A short last row is padded with empty weighted spacers so its cells keep the
                    // same width as full rows. For example, 3 tiles in 2 columns give rows [a, b]
                    // and [c, spacer].
                    if (!tv) repeat(colonnes - ligne.size) {
                        addView(View(this@ProfilsActivity), LinearLayout.LayoutParams(0, 1, 1f).apply {
                            setMargins(dp(6), dp(6), dp(6), dp(6))
                        })
                    }
                }, LinearLayout.LayoutParams(-1, -2))
            }
        }

    // ----- Choix / actions multi-profils ---------------------------------

    /** Demande le code du profil s'il est protégé et pas encore déverrouillé,
     *  puis exécute [suite]. */
    fun exigerCode(p: Profils.P, suite: () -> Unit) {
        // A code is asked only for a protected profile that is not already unlocked; otherwise
        // suite runs at once.
        if (Verrou.protege(this, p.id) && !Verrou.estDeverrouille(this, p.id)) {
            // Only one continuation is held: a later call before the result arrives replaces it.
            // Request code 72 routes the result back below.
            apresCode = suite
            startActivityForResult(Intent(this, VerrouActivity::class.java)
                .putExtra("mode", "verifier").putExtra("profil", p.id)
                .putExtra("tactile", !tv), 72)
        } else suite()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // The continuation is cleared before it runs and is invoked only on RESULT_OK, so a
            // cancelled code entry drops it.
            72 -> { val suite = apresCode; apresCode = null; if (resultCode == RESULT_OK) suite?.invoke() }
            73 -> {
                // Request 73 comes from codeProfil. The form is rebuilt so the code section
                // reflects whether the profile now has a code.
                if (ecran == Ecran.EDITION) render()
            }
        }
    }

    private fun choisir(p: Profils.P) {
        // Choosing the already active profile needs only its code and then closes the page; no
        // switch happens.
        if (p.id == Profils.actifId(this)) { exigerCode(p) { finish() }; return }
        val suite: () -> Unit = {
            Actions.toast(this, s(this, R.string.profils_toast_changement_nomme, Profils.nomAffiche(this, p.nom)))
            Profils.changer(this, p.id)
        }
        // Switching needs a responsible adult first, then the target profile's code, then a toast
        // and Profils.changer.
        Profils.exigerResponsable(this, { exigerCode(p, suite) })
    }

    // ----- Gestion --------------------------------------------------------

    private fun ecranGestion() {
        val liste = Profils.liste(this)
        val actif = Profils.actifId(this)
        var focusInitial: View? = null
        val c = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; clipChildren = false; clipToPadding = false }
        c.addView(entete(s(this, R.string.profils_gestion_titre), s(this, R.string.profils_gestion_phrase), false),
            lp(-1, -2, 0, dp(22), 0, 0))

        liste.forEach { p ->
            val nom = txt(Profils.nomAffiche(this, p.nom), 18f, 0xFFE8EAED.toInt(), true, false)
            // Status joins child, code-protected and current markers with " · ". When none apply,
            // it falls back to the edit prompt, so the line is never empty.
            val etat = txt(listOfNotNull(
                if (p.enfant) s(this, R.string.profils_etat_profil_enfant) else null,
                if (Verrou.protege(this, p.id)) s(this, R.string.profils_etat_protege_code) else null,
                if (actif == p.id) s(this, R.string.profils_etat_en_cours) else null,
            ).joinToString(" · ").ifEmpty { s(this, R.string.profils_etat_modifier) }, 13f, 0xFF9AA0A6.toInt(), false, false).apply { setPadding(0, dp(2), 0, 0) }
            val (boxE, iconE) = chipBox("edit")
            val box = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(14), dp(12), dp(14), dp(12)); minimumHeight = dp(76)
                addView(avatar(p, 52), lp(dp(52), dp(52), 0, 0, 0, dp(14)))
                addView(LinearLayout(this@ProfilsActivity).apply {
                    orientation = LinearLayout.VERTICAL; addView(nom); addView(etat)
                }, LinearLayout.LayoutParams(0, -2, 1f))
                addView(boxE, lp(dp(42), dp(42), 0, 0, dp(10), 0))
                contentDescription = s(this@ProfilsActivity, R.string.profils_cd_modifier, Profils.nomAffiche(this@ProfilsActivity, p.nom))
            }
            // Opening a profile's form requires its code, and the form returns to GESTION.
            carte(box, listOf(nom), listOf(etat), 20, boxE to iconE) { exigerCode(p) { ouvrirEdition(p, Ecran.GESTION) } }
            c.addView(box, lp(-1, -2, 0, dp(10), 0, 0))
            // The first profile row takes initial focus; with no profiles nothing is focused.
            if (focusInitial == null) focusInitial = box
        }

        // Carte pleine largeur « Ajouter un profil ».
        if (liste.size < MAX_PROFILS) {
            val (boxA, iconA) = chipBox("user-plus")
            val tA = txt(s(this, R.string.profils_ajouter_titre), 18f, 0xFFE8EAED.toInt(), true, false)
            val dA = txt(s(this, R.string.profils_ajouter_sous), 13f, 0xFF9AA0A6.toInt(), false, false).apply { setPadding(0, dp(2), 0, 0) }
            val box = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(14), dp(12), dp(14), dp(12)); minimumHeight = dp(76)
                addView(boxA, lp(dp(42), dp(42), 0, 0, dp(5), dp(19)))
                addView(LinearLayout(this@ProfilsActivity).apply {
                    orientation = LinearLayout.VERTICAL; addView(tA); addView(dA)
                }, LinearLayout.LayoutParams(0, -2, 1f))
            }
            carte(box, listOf(tA), listOf(dA), 20, boxA to iconA) { ouvrirAjout(Ecran.GESTION) }
            c.addView(box, lp(-1, -2, 0, dp(10), 0, 0))
        }

        // Profils en attente de suppression définitive, encore récupérables.
        val enAttente = Profils.supprimesRecents(this)
        if (enAttente.isNotEmpty()) {
            // Section title is uppercased with the app's own locale rather than the system
            // default.
            c.addView(txt(s(this, R.string.profils_supprimes_titre).uppercase(LangueApp.locale(this)), 12f,
                0xFF22D3EE.toInt(), true, false).apply {
                letterSpacing = 0.12f; setPadding(dp(6), 0, 0, 0)
            }, lp(-1, -2, dp(14), dp(8), 0, 0))
            enAttente.forEach { p ->
                val nom = txt(Profils.nomAffiche(this, p.nom), 17f, 0xFFE8EAED.toInt(), true, false)
                val jours = Profils.joursRestants(p)
                val etat = txt(n(this, R.plurals.profils_recuperable, jours, jours),
                    13f, 0xFF9AA0A6.toInt(), false, false).apply { setPadding(0, dp(2), 0, 0) }
                val (boxR, iconR) = chipBox("undo")
                val box = LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                    setPadding(dp(14), dp(10), dp(14), dp(10)); minimumHeight = dp(68)
                    addView(avatar(p, 44, gris = true), lp(dp(44), dp(44), 0, 0, 0, dp(14)))
                    addView(LinearLayout(this@ProfilsActivity).apply {
                        orientation = LinearLayout.VERTICAL; addView(nom); addView(etat)
                    }, LinearLayout.LayoutParams(0, -2, 1f))
                    addView(boxR, lp(dp(42), dp(42), 0, 0, dp(10), 0))
                    contentDescription = s(this@ProfilsActivity, R.string.profils_cd_recuperer, Profils.nomAffiche(this@ProfilsActivity, p.nom))
                }
                carte(box, listOf(nom), listOf(etat), 20, boxR to iconR) { confirmerRecuperation(p) }
                c.addView(box, lp(-1, -2, 0, dp(10), 0, 0))
            }
        }

        c.addView(bouton(s(this, R.string.profils_terminer), true, false) {
            // Done goes back to the picker when the activity was opened in choice mode, otherwise
            // closes it.
            if (origineChoix) { ecran = Ecran.CHOIX; render() } else finish()
        }, lp(-1, -2, dp(14), 0, 0, 0))

        poser(c, focusInitial)
    }

    /** Annule la suppression d'un profil en attente (dialogue, puis rendu). */
    private fun confirmerRecuperation(p: Profils.P) {
        AlertMolette(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(s(this, R.string.profils_recup_titre, Profils.nomAffiche(this, p.nom)))
            .setMessage(s(this, R.string.profils_recup_corps))
            .setPositiveButton(s(this, R.string.commun_recuperer)) { _, _ ->
                Actions.toast(this, if (Profils.recuperer(this, p.id)) s(this, R.string.profils_toast_recup_ok)
                else s(this, R.string.profils_toast_recup_echec))
                render()
            }
            .setNegativeButton(s(this, R.string.commun_annuler), null)
            .show()
    }

    // ----- Édition --------------------------------------------------------

    fun ouvrirEdition(p: Profils.P?, depuis: Ecran) {
        // The profile limit applies only when creating (p is null); existing profiles can always
        // be opened.
        if (p == null && Profils.liste(this).size >= MAX_PROFILS) {
            Actions.toast(this, s(this, R.string.profils_toast_max, MAX_PROFILS)); return
        }
        precedent = depuis
        editId = p?.id
        editNom = p?.nom ?: ""
        // For a new profile the colour defaults to the first index not yet used by another
        // profile.
        editCouleur = p?.couleur ?: premiereCouleurLibre()
        editEnfant = p?.enfant ?: false
        // Clearing the error here means a stale message from an earlier form never shows on a
        // freshly opened one.
        erreurNom = null
        ecran = Ecran.EDITION
        render()
    }

    private fun ouvrirAjout(depuis: Ecran) {
        // The limit is checked before asking for a responsible adult, so a full list never prompts
        // for validation.
        if (Profils.liste(this).size >= MAX_PROFILS) {
            Actions.toast(this, s(this, R.string.profils_toast_max, MAX_PROFILS)); return
        }
        // ajoutDepuis is recorded only after validation succeeds, so a failed check leaves
        // navigation untouched.
        Profils.exigerResponsable(this, { ajoutDepuis = depuis; ecran = Ecran.AJOUT; render() })
    }

    // ----- Ajout ----------------------------------------------------------

    /** Ligne d'action : icône + titre + explication. */
    private fun ligneChoix(icone: String, titre: String, sous: String, action: () -> Unit): LinearLayout {
        val (boxI, iconI) = chipBox(icone)
        val t = txt(titre, 18f, 0xFFE8EAED.toInt(), true, false)
        val d = txt(sous, 13f, 0xFF9AA0A6.toInt(), false, false).apply { setPadding(0, dp(2), 0, 0); setLineSpacing(0f, 1.08f) }
        val ligne = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(14), dp(14), dp(14), dp(14)); minimumHeight = dp(84)
            addView(boxI, lp(dp(42), dp(42), 0, 0, 0, dp(14)))
            addView(LinearLayout(this@ProfilsActivity).apply {
                orientation = LinearLayout.VERTICAL; addView(t); addView(d)
            }, LinearLayout.LayoutParams(0, -2, 1f))
            // Spoken label reads the title and explanation together, as two sentences.
            contentDescription = "$titre. $sous"
        }
        // Returns the row already wired by carte, with focus colours and the click action, ready
        // to add to a column.
        return carte(ligne, listOf(t), listOf(d), 20, boxI to iconI, action)
    }

    private fun ecranAjout() {
        var focusInitial: View? = null
        val c = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; clipChildren = false; clipToPadding = false }
        c.addView(entete(s(this, R.string.profils_ajouter_titre), s(this, R.string.profils_ajout_phrase), false),
            lp(-1, -2, 0, dp(22), 0, 0))
        // Availability and connection are read once per render; onResume re-renders after a
        // sign-in or local-page return so the rows match the new state.
        val disponible = Sync.disponible()
        val connecte = Sync.connecte(this)
        // Each row goes through this helper so that the first one added receives initial focus,
        // whichever rows are present.
        fun ajouter(v: View) { c.addView(v, lp(-1, -2, 0, dp(10), 0, 0)); if (focusInitial == null) focusInitial = v }

        // Sur TV : ajout depuis un téléphone via la page locale.
        if (tv) ajouter(ligneChoix("phone", s(this, R.string.profils_ajout_tel),
            s(this, if (PageLocaleLien.disponible()) R.string.profils_ajout_tel_sous else R.string.profils_ajout_tel_bientot)) {
            val ouvrir = PageLocaleLien.ouvrir
            when {
                // A required lock blocks opening the local page; a missing opener shows a "coming
                // soon" toast instead.
                Verrou.requis(this) -> Actions.toast(this, s(this, R.string.profils_toast_protege_ouvrir))
                ouvrir == null -> Actions.toast(this, s(this, R.string.profils_toast_qr_bientot))
                else -> {
                    // Set before opening so onResume refreshes this screen when the user comes
                    // back.
                    retourSync = true
                    ouvrir(this)
                }
            }
        })

        // Connexion de cet appareil à un compte synchronisé.
        if (!connecte) ajouter(ligneChoix("cloud-sync", s(this, if (tv) R.string.profils_ajout_ici else R.string.profils_ajout_google),
            s(this, if (disponible) R.string.profils_ajout_ici_sous else R.string.profils_ajout_ici_non_configure)) {
            connecterIci()
        })

        // The adult subtitle depends on state: synced if connected, sign-in if sync is available
        // and Parcours is inactive, otherwise local only.
        ajouter(ligneChoix("user-plus", s(this, R.string.profils_ajout_adulte),
            s(this, if (connecte) R.string.profils_ajout_adulte_sync
            else if (disponible && !Parcours.actif(this)) R.string.profils_ajout_adulte_connexion
            else R.string.profils_ajout_adulte_local)) { nouveauProfil(false) })
        ajouter(ligneChoix("kid", s(this, R.string.profils_ajout_enfant),
            s(this, R.string.profils_ajout_enfant_sous)) { nouveauProfil(true) })

        // Back returns to wherever the add screen was opened from, like the hardware back key.
        c.addView(bouton(s(this, R.string.commun_retour), false, false) { ecran = ajoutDepuis; render() },
            lp(-1, -2, dp(6), 0, 0, 0))
        poser(c, focusInitial)
    }

    fun nouveauProfil(enfant: Boolean) {
        // Un profil enfant exige un code du foyer : on le fait d'abord choisir.
        if (enfant && Store.pin(this).isEmpty()) {
            AlertMolette(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(s(this, R.string.profils_code_requis_titre))
                .setMessage(s(this, R.string.profils_code_requis_corps, 4))
                .setPositiveButton(s(this, R.string.profils_code_choisir)) { _, _ ->
                    Parental.define(this) { nouveauProfil(true) }
                }
                .setNegativeButton(s(this, R.string.commun_annuler), null)
                .show()
            return
        }
        // precedent is AJOUT, so cancelling a new profile's form returns to the add choices; the
        // edit fields are reset for creation.
        precedent = Ecran.AJOUT
        editId = null
        editNom = ""
        editCouleur = premiereCouleurLibre()
        editEnfant = enfant
        erreurNom = null
        ecran = Ecran.EDITION
        render()
    }

    private fun connecterIci() {
        // Three guards in order: sync must be available, an active child profile redirects to
        // creating an adult instead, and a required lock blocks sign-in.
        if (!Sync.disponible()) {
            Actions.toast(this, s(this, R.string.profils_toast_google_non_configure))
            return
        }
        if (Profils.enfantActif(this)) {
            Actions.toast(this, s(this, R.string.profils_toast_adulte_necessaire))
            nouveauProfil(false)
            return
        }
        if (Verrou.requis(this)) {
            Actions.toast(this, s(this, R.string.profils_toast_protege_ou_ajout))
            return
        }
        ouvrirConnexion()
    }

    private fun ouvrirConnexion() {
        // retourSync makes onResume refresh and possibly leave the add screen after SyncActivity
        // returns.
        retourSync = true
        startActivity(Intent(this, SyncActivity::class.java)
            .putExtra("ajout", true)
            .putExtra("tactile", intent.getBooleanExtra("tactile", false)))
    }

    private fun connexionPour(p: Profils.P) {
        // Switches to the newly created profile through Profils.changer with the "connexion"
        // argument.
        Profils.changer(this, p.id, "connexion")
    }

    private fun premiereCouleurLibre(): Int {
        val prises = Profils.liste(this).map { p -> p.couleur }.toSet()
        // Lowest colour index not used by any profile, for example taken {0, 1, 3} gives 2. If
        // every index is taken it falls back to 0.
        return Profils.COULEURS.indices.firstOrNull { it !in prises } ?: 0
    }

    private fun ecranEdition() {
        // The id is copied once so that every lambda built below keeps the profile this form was
        // opened for.
        val pid = editId
        var focusInitial: View? = null
        val c = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; clipChildren = false; clipToPadding = false }
        c.addView(entete(
            if (pid == null) (if (editEnfant) s(this, R.string.profils_edit_nouveau_enfant) else s(this, R.string.profils_edit_nouveau_adulte)) else s(this, R.string.profils_edit_modifier),
            when {
                pid == null && editEnfant -> s(this, R.string.profils_edit_phrase_enfant_nouveau)
                // Header phrase: a new child profile, an existing one with no code setting (child
                // or not reglable), an existing one with codes, or a new adult.
                pid != null && (editEnfant || !Verrou.reglable(this, pid)) -> s(this, R.string.profils_edit_phrase_sans_code)
                pid != null -> s(this, R.string.profils_edit_phrase_code)
                else -> s(this, R.string.profils_edit_phrase_simple)
            }, false), lp(-1, -2, 0, dp(20), 0, 0))

        // Avatar en direct (s'adapte au nom, à la couleur et à la pastille enfant).
        val apercu = FrameLayout(this)
        fun majApercu() {
            apercu.removeAllViews()
            // Preview avatar built from the live form values; a blank name shows "?" and a new
            // profile has an empty id.
            val temp = Profils.P(pid ?: "", if (editNom.isBlank()) "?" else editNom, editCouleur, editEnfant, 0, 0L)
            apercu.addView(avatar(temp, 84), FrameLayout.LayoutParams(dp(84), dp(84), Gravity.CENTER))
        }
        majApercu()
        c.addView(apercu, LinearLayout.LayoutParams(-1, dp(92)).apply { bottomMargin = dp(16) })

        // Champ nom (saisie au clavier : TV via IME, tactile natif).
        val (boxN, iconN) = chipBox("user")
        val nom = EditText(this).apply {
            hint = s(this@ProfilsActivity, R.string.profils_edit_hint_prenom); setText(editNom)
            setTextColor(0xFFE8EAED.toInt()); setHintTextColor(0xFF9AA0A6.toInt())
            textSize = if (tv) 19f else 17f; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
            setSingleLine(); background = null; setPadding(0, dp(14), 0, dp(14))
            // Names are capped at 20 characters on one line, and the IME shows a Done action.
            filters = arrayOf(InputFilter.LengthFilter(20)); imeOptions = EditorInfo.IME_ACTION_DONE
            id = View.generateViewId()   // id dédié → nextFocusDownId posé plus bas
            if (tv) {
                // On TV the keyboard is not opened merely by D-pad focus passing over the field; a
                // click opens it explicitly. Failures are swallowed.
                showSoftInputOnFocus = false
                setOnClickListener {
                    try {
                        (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(this, 0)
                    } catch (_: Exception) {}
                }
            }
        }
        val idPastille = View.generateViewId()
        val champNom = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(14), 0, dp(18), 0); minimumHeight = dp(64); background = shape(0xFF272B33.toInt(), 18)
            isClickable = true
            addView(boxN, lp(dp(42), dp(42), 0, 0, 0, dp(14))); addView(nom, LinearLayout.LayoutParams(0, -2, 1f))
            // Tapping anywhere on the rounded container focuses the field and asks for the
            // keyboard.
            setOnClickListener {
                nom.requestFocus()
                try {
                    (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(nom, 0)
                } catch (_: Exception) {}
            }
        }
        // The container carries the focus ring for the field, so text, hint and chip colours flip
        // with the field's focus.
        nom.setOnFocusChangeListener { _, f ->
            champNom.background = if (f) Ui.avecAnneau(this, shape(0xFFF1F3F4.toInt(), 18), 18) else shape(0xFF272B33.toInt(), 18)
            nom.setTextColor(if (f) 0xFF1B1C1E.toInt() else 0xFFE8EAED.toInt())
            nom.setHintTextColor(if (f) 0xFF3C4043.toInt() else 0xFF9AA0A6.toInt())
            iconN.setColorFilter(if (f) 0xFF06222A.toInt() else 0xFF7DE3F4.toInt())
            boxN.background = shape(if (f) 0xFF22D3EE.toInt() else 0x2622D3EE, 13)
            Ui.focusFx(champNom, f, 1.02f, true)
        }
        nom.addTextChangedListener(object : TextWatcher {
            // Each edit updates editNom, which enregistrer reads, and redraws the preview avatar.
            override fun afterTextChanged(s: Editable?) { editNom = s?.toString() ?: ""; majApercu() }
            override fun beforeTextChanged(s: CharSequence?, a: Int, b: Int, d: Int) {}
            override fun onTextChanged(s: CharSequence?, a: Int, b: Int, d: Int) {}
        })
        // Only a new profile starts with focus in the name field; when editing, poser receives
        // null and no initial focus is requested.
        if (pid == null) focusInitial = nom
        c.addView(txt(s(this, R.string.profils_edit_prenom), 14f, 0xFF9AA0A6.toInt(), false, false).apply { setPadding(dp(6), 0, 0, dp(6)) })
        c.addView(champNom, lp(-1, -2, 0, 0, 0, 0))
        // Error text stays hidden (GONE) unless enregistrer stored a message before re-rendering.
        val erreur = txt(erreurNom ?: "", 13f, 0xFFF87171.toInt(), false, false).apply { setPadding(dp(6), dp(6), 0, 0); visibility = if (erreurNom == null) View.GONE else View.VISIBLE }
        c.addView(erreur)

        // Couleur — grille de pastilles focusables (8 colonnes sur TV, 4 en tactile).
        c.addView(txt(s(this, R.string.profils_edit_couleur), 14f, 0xFF9AA0A6.toInt(), false, false).apply { setPadding(dp(6), 0, 0, dp(8)) }, lp(-1, -2, dp(18), 0, 0, 0))
        val pastilles = ArrayList<Pair<FrameLayout, ImageView>>()
        val colsCouleur = if (tv) 8 else 4
        // Repaints every swatch after a selection change. The selected one gets a light ring of
        // max(2, round(1.5 × density)) px, for example 3 px at density 2, and only its check mark
        // is visible.
        fun majPastilles() = pastilles.forEachIndexed { i, (box, coche) ->
            val sel = i == editCouleur
            box.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL; setColor(Profils.COULEURS[i])
                if (sel) setStroke(Math.max(2, Math.round(resources.displayMetrics.density * 1.5f)), 0xFFF1F3F4.toInt())
            }
            // Focus foreground is set again after the background is replaced.
            box.foreground = Ui.focusFg(this, 24)
            coche.visibility = if (sel) View.VISIBLE else View.INVISIBLE
        }
        val gridCouleur = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; clipChildren = false; clipToPadding = false
            // Swatches are laid out in rows of 8 on TV and 4 on touch, in index order.
            Profils.COULEURS.indices.chunked(colsCouleur).forEach { ligne ->
                addView(LinearLayout(this@ProfilsActivity).apply {
                    orientation = LinearLayout.HORIZONTAL; clipChildren = false; clipToPadding = false
                    ligne.forEach { i ->
                        val coche = Ic.image(this@ProfilsActivity, "check", 0xFF06222A.toInt()) ?: ImageView(this@ProfilsActivity)
                        val box = FrameLayout(this@ProfilsActivity).apply {
                            isFocusable = true; isClickable = true
                            contentDescription = s(this@ProfilsActivity, R.string.profils_cd_couleur, i + 1)
                            foreground = Ui.focusFg(this@ProfilsActivity, 24)
                            // The selected swatch carries idPastille, so D-pad down from the name
                            // field lands on the current colour.
                            if (i == editCouleur) this.id = idPastille   // pastille initiale
                            addView(coche, FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER))
                            // Selecting a swatch updates the index and both previews; nothing is
                            // saved until enregistrer.
                            setOnClickListener { editCouleur = i; majPastilles(); majApercu() }
                            setOnFocusChangeListener { v, f -> Ui.focusFx(v, f, 1.12f, true) }
                        }
                        pastilles.add(box to coche)
                        addView(box, LinearLayout.LayoutParams(dp(48), dp(48)).apply { setMargins(dp(4), dp(4), dp(10), dp(6)) })
                    }
                })
            }
        }
        majPastilles()
        nom.nextFocusDownId = idPastille
        c.addView(gridCouleur, lp(-1, -2, 0, 0, 0, 0))

        // Profil enfant — carte focusable avec explication.
        val (boxP, iconP) = chipBox("kid")
        val tEnfant = txt(s(this, R.string.profils_edit_enfant_titre), 18f, 0xFFE8EAED.toInt(), true, false)
        val dEnfant = txt(s(this, R.string.profils_edit_enfant_sous), 13f, 0xFF9AA0A6.toInt(), false, false).apply { setPadding(0, dp(2), 0, 0); setLineSpacing(0f, 1.05f) }
        val coche = Ic.image(this, "check", 0xFF22D3EE.toInt()) ?: ImageView(this)
        val carteEnfant = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(14), dp(14), dp(14), dp(14)); minimumHeight = dp(84)
            addView(boxP, lp(dp(42), dp(42), 0, 0, 0, dp(12)))
            addView(LinearLayout(this@ProfilsActivity).apply {
                orientation = LinearLayout.VERTICAL
                addView(tEnfant)
                addView(dEnfant)
            }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(coche, lp(dp(24), dp(24), 0, 0, dp(8), 0))
        }
        // Set only when the code section is built further down; majEnfant tolerates null for forms
        // without it.
        var blocCode: View? = null
        fun majEnfant() {
            blocCode?.visibility = if (editEnfant) View.GONE else View.VISIBLE
            coche.visibility = if (editEnfant) View.VISIBLE else View.INVISIBLE
            carteEnfant.contentDescription = s(this, if (editEnfant) R.string.profils_cd_enfant_actif else R.string.profils_cd_enfant_inactif)
            // Current focus is read so the check mark can darken when the card has the light
            // focused surface.
            val f = carteEnfant.isFocused
            // Background is rebuilt on each toggle: an active child setting adds a 1-unit accent
            // outline in the unfocused state.
            carteEnfant.background = StateListDrawable().apply {
                addState(intArrayOf(android.R.attr.state_focused), Ui.avecAnneau(this@ProfilsActivity, shape(0xFFF1F3F4.toInt(), 20), 20))
                addState(intArrayOf(), if (editEnfant) shape(0xFF272B33.toInt(), 20, 1, 0xFF22D3EE.toInt()) else shape(0xFF272B33.toInt(), 20))
            }
            coche.setColorFilter(if (f) 0xFF0891B2.toInt() else 0xFF22D3EE.toInt())
        }
        carte(carteEnfant, listOf(tEnfant), listOf(dEnfant), 20, boxP to iconP) {
            // Activer le mode enfant exige un code du foyer.
            if (!editEnfant && Store.pin(this@ProfilsActivity).isEmpty()) {
                val suite = { editEnfant = true; majEnfant(); majApercu() }
                AlertMolette(this@ProfilsActivity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setTitle(s(this@ProfilsActivity, R.string.profils_code_requis_titre))
                    .setMessage(s(this@ProfilsActivity, R.string.profils_code_requis_corps, 4))
                    .setPositiveButton(s(this@ProfilsActivity, R.string.profils_code_choisir)) { _, _ ->
                        Parental.define(this@ProfilsActivity) { suite() }
                    }
                    .setNegativeButton(s(this@ProfilsActivity, R.string.commun_annuler), null)
                    .show()
            } else if (!editEnfant && pid != null && Verrou.protege(this@ProfilsActivity, pid)) {
                // Profil protégé : passer en enfant retire son code, on le fait confirmer.
                AlertMolette(this@ProfilsActivity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setTitle(s(this@ProfilsActivity, R.string.profils_retirer_code_titre))
                    .setMessage(s(this@ProfilsActivity, R.string.profils_retirer_code_corps))
                    .setPositiveButton(s(this@ProfilsActivity, R.string.commun_continuer)) { _, _ ->
                        editEnfant = true; majEnfant(); majApercu()
                    }
                    .setNegativeButton(s(this@ProfilsActivity, R.string.commun_annuler), null)
                    .show()
            } else { editEnfant = !editEnfant; majEnfant(); majApercu() }
        }
        // carte installed its own focus listener just above; it is captured and chained so both
        // the colour swap and majEnfant run. This must stay after the carte call.
        val prevEnfant = carteEnfant.onFocusChangeListener
        carteEnfant.setOnFocusChangeListener { v, h -> prevEnfant.onFocusChange(v, h); majEnfant() }
        majEnfant()
        // The child card appears only for existing profiles, since a new profile's type was chosen
        // on the add screen; a spacer keeps the vertical rhythm.
        if (pid != null) c.addView(carteEnfant, lp(-1, -2, dp(18), dp(20), 0, 0))
        else c.addView(View(this), lp(-1, dp(18), 0, 0, 0, 0))

        // Code du profil (profil existant réglable, masqué en mode enfant).
        if (pid != null && Verrou.reglable(this, pid)) {
            val protege = Verrou.protege(this, pid)
            val sectionCode = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                if (!protege) addView(ligneChoix("unlock", s(this@ProfilsActivity, R.string.profils_code_poser),
                    s(this@ProfilsActivity, R.string.profils_code_poser_sous, 6)) {
                    codeProfil(pid, "creer")
                }, lp(-1, -2, 0, dp(12), 0, 0))
                else {
                    addView(ligneChoix("lock", s(this@ProfilsActivity, R.string.profils_code_modifier),
                        s(this@ProfilsActivity, if (Sync.connecte(this@ProfilsActivity)) R.string.profils_code_modifier_sous_oubli else R.string.profils_code_modifier_sous)) {
                        codeProfil(pid, "changer")
                    }, lp(-1, -2, 0, dp(12), 0, 0))
                    addView(ligneChoix("unlock", s(this@ProfilsActivity, R.string.profils_code_retirer),
                        s(this@ProfilsActivity, R.string.profils_code_retirer_sous)) { codeProfil(pid, "retirer") },
                        lp(-1, -2, 0, dp(12), 0, 0))
                }
            }
            blocCode = sectionCode
            // Hidden from the start when the form is already in child mode; majEnfant toggles it
            // afterwards.
            sectionCode.visibility = if (editEnfant) View.GONE else View.VISIBLE
            c.addView(sectionCode, lp(-1, -2, 0, 0, 0, 0))
        }

        c.addView(bouton(s(this, R.string.profils_enregistrer), true, false) { enregistrer() }, lp(-1, -2, 0, dp(12), 0, 0))
        if (pid != null) {
            // "Use" appears only for a non-active profile. The profile is looked up at click time,
            // then a responsible adult and the profile's code are required before switching.
            if (pid != Profils.actifId(this)) c.addView(bouton(s(this, R.string.profils_utiliser), false, false) {
                val p = Profils.liste(this).firstOrNull { it.id == pid }
                Profils.exigerResponsable(this, { if (p != null) exigerCode(p) { Profils.changer(this, pid) } })
            }, lp(-1, -2, 0, dp(12), 0, 0))
            // Profils.refusSuppression returns null when deletion is allowed, which shows the
            // delete button; otherwise the returned explanation is shown in its place.
            val refus = Profils.refusSuppression(this, pid)
            if (refus == null) c.addView(bouton(s(this, R.string.profils_supprimer), false, true) {
                confirmerSuppression(pid)
            }, lp(-1, -2, 0, dp(12), 0, 0))
            else c.addView(txt(refus, 13f, 0xFF9AA0A6.toInt(), false, false).apply { setPadding(dp(6), dp(2), dp(6), dp(10)) })
        }
        // Cancel returns without saving; the edit fields keep their values but are reset on the
        // next ouvrirEdition or nouveauProfil.
        c.addView(bouton(s(this, R.string.commun_annuler), false, false) { ecran = precedent; render() }, lp(-1, -2, 0, 0, 0, 0))

        poser(c, focusInitial)
    }

    private fun codeProfil(id: String, mode: String) {
        // Creating a code on an already protected profile only shows a toast and redraws. Any
        // other mode launches VerrouActivity with request 73, which re-renders the form on return.
        if (mode == "creer" && Verrou.protege(this, id)) {
            Actions.toast(this, s(this, R.string.verrou_err_deja_code)); render(); return
        }
        startActivityForResult(Intent(this, VerrouActivity::class.java)
            .putExtra("mode", mode).putExtra("tactile", !tv), 73)
    }

    private fun enregistrer() {
        val id = editId
        // Profils.verifierNom returns an error message or null and receives the edited id, null
        // when creating.
        val erreur = Profils.verifierNom(this, editNom, id)
        // A rejected name is stored and the form redrawn to show it; nothing is saved.
        if (erreur != null) { erreurNom = erreur; render(); return }
        if (id == null) {
            val p = Profils.creer(this, editNom, editCouleur, editEnfant,
                intent.getStringExtra("idprefix") ?: "")
            // A null result means creation failed: a toast is shown and the form stays open.
            if (p == null) { Actions.toast(this, s(this, R.string.profils_toast_enregistrement_impossible)); return }
            Actions.toast(this, s(this, R.string.profils_toast_cree, editNom.trim()))
            // Navigation target is set before the branch, so the later render, or the return after
            // connexionPour, lands on the screen the add flow began from.
            ecran = ajoutDepuis
            // Nouveau profil adulte : proposer la connexion si la synchro est disponible.
            if (!p.enfant && !Parcours.actif(this) && Sync.disponible() && !Sync.connecte(this)) connexionPour(p)
            else render()
        } else {
            // A false result from Profils.modifier keeps the form open with a toast.
            if (!Profils.modifier(this, id, editNom, editCouleur, editEnfant)) {
                Actions.toast(this, s(this, R.string.profils_toast_enregistrement_impossible))
                return
            }
            Actions.toast(this, s(this, R.string.profils_toast_enregistre)); ecran = precedent; render()
        }
    }

    private fun confirmerSuppression(id: String) {
        // The profile is looked up by id; if it no longer exists the method returns without a
        // dialog.
        val p = Profils.liste(this).firstOrNull { it.id == id }?.nom ?: return
        AlertMolette(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(s(this, R.string.profils_suppr_titre, Profils.nomAffiche(this, p)))
            .setMessage(s(this, R.string.profils_suppr_corps, 30))
            .setPositiveButton(s(this, R.string.profils_suppr_oui)) { _, _ ->
                val profil = Profils.liste(this).firstOrNull { it.id == id } ?: return@setPositiveButton
                exigerCode(profil) { Profils.supprimer(this, id); ecran = precedent; render() }
            }
            .setNegativeButton(s(this, R.string.commun_annuler), null)
            .show()
    }
}
