/*
 * Runs the backup-account screen as a small state machine. The `ecran` field picks one of four
 * page builders, and `render()` rebuilds the whole view tree from the current fields after every
 * change. Connecting runs on background threads: they ask `Sync` for a device code, wait for
 * authorization, then discover the profiles stored on the account, handing results back through
 * `runOnUiThread` into fields such as `code`, `decouverte` and `resultatSynchro` before redrawing.
 * While resumed, a probe on the main `Handler` re-reads the connection state every 2500 ms, so a
 * connection or disconnection made elsewhere refreshes the page. With the "premier" extra the
 * screen acts as a first-run step, where leaving goes through `terminerPremier`. A restart prompt
 * that arrives during the YouTube step is held back until that step ends.
 */
package fr.alvonor.montv

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Layout
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * Gestion du compte de sauvegarde : connexion par code, état de la synchronisation, profils
 * retrouvés, YouTube du profil, et étape correspondante de la première installation.
 */
class SyncActivity : LbcActivity() {

    /**
     * The four pages that `render()` can draw; each value maps to exactly one builder method.
     */
    internal enum class Ecran { ACCUEIL, CODE, TROUVES, YOUTUBE }
    /**
     * Current page; every navigation assigns it and then calls `render()`, because assigning it
     * alone changes nothing on screen.
     */
    internal var ecran = Ecran.ACCUEIL
    /**
     * Created on first use by `carteQr` and reused across renders; stopped and released in
     * `onDestroy`.
     */
    private var qrc: QrCarte? = null
    /**
     * TV layout unless the launching intent forces the touch layout with the "tactile" extra, even
     * on a TV device. It is lazy because the intent is only readable once the activity exists.
     */
    private val tv by lazy { Device.isTv(this) && !intent.getBooleanExtra("tactile", false) }
    /**
     * True when opened as a first-run step; this changes the back behaviour, the headers' logo and
     * the buttons that close the screen.
     */
    private val premier by lazy { intent.getBooleanExtra("premier", false) }

    /**
     * Cancellation token shared with the background code request. It is cancelled and replaced
     * (never reset) so that threads holding the old instance see `annulee()` and drop their
     * results.
     */
    private var annul = JetonAnnulation()
    /**
     * Device code currently shown on the CODE page; null while it is being requested or after a
     * failure.
     */
    private var code: CodeAppareil? = null
    /**
     * Error text for the CODE page; checked only when `code` is null.
     */
    private var messageCode: String? = null
    /**
     * True while a profile discovery is running; the TROUVES page then shows the waiting text.
     */
    private var recherche = false
    /**
     * Result of the last discovery, cleared at the start of each search.
     */
    private var decouverte: Sync.Decouverte? = null
    /**
     * Readable error of the last discovery; takes precedence over `decouverte` on the TROUVES
     * page.
     */
    private var erreurDecouverte: String? = null
    /**
     * True when TROUVES was reached right after connecting, so the user must settle the choice:
     * back only shows a toast and the end button calls `terminerChoix`.
     */
    private var apresConnexion = false
    /**
     * True while a manual or post-choice synchronization runs; it blocks a second request and
     * switches the status text to "in progress".
     */
    private var synchro = false
    /** Message de résultat de la dernière action, affiché sous l'état. */
    internal var resultatSynchro: String? = null
    /** Ouverture demandée directement pour l'étape YouTube. */
    private val youtubeDirect by lazy { intent.getBooleanExtra("youtube", false) }

    /**
     * Main-looper handler, so the probe always runs on the UI thread.
     */
    private val hand = Handler(Looper.getMainLooper())
    /**
     * Self-rescheduling probe: each run checks the connection and posts itself again 2500 ms
     * later, until `onPause` or `onDestroy` removes it.
     */
    private val sonde = object : Runnable {
        override fun run() {
            // Stops the chain on a destroyed activity even if a post slipped past the removals.
            if (isDestroyed) return
            verifierConnexionExterne()
            // Rescheduled after the check even when the check returned early or its `Sync` call
            // threw.
            hand.postDelayed(this, 2500)
        }
    }

    /** Dernier état de connexion connu, pour repérer un changement fait ailleurs. */
    private var etaitConnecte = false
    /** Vrai pendant l'activation YouTube. */
    private var ytEnCours = false
    /** Redémarrage demandé pendant l'étape YouTube : proposé une fois celle-ci terminée. */
    private var redemarrageEnAttente = false

    /**
     * Installs the shared photo callback, seeds the connection state, shows a background, then
     * either refuses access, asks for the responsible adult, or starts.
     */
    override fun onCreate(b: Bundle?) {
        // The photo callback is global and may fire off the UI thread; it only redraws the ACCUEIL
        // page, where the account photo appears. It is cleared in `onDestroy`.
        PhotoCompte.surArrivee = { runOnUiThread { if (!isDestroyed && ecran == Ecran.ACCUEIL) render() } }
        super.onCreate(b)
        // Seeded so that the first probe run does not mistake the initial state for a change; a
        // failure counts as disconnected.
        etaitConnecte = runCatching { Sync.connecte(this) }.getOrDefault(false)
        // Placeholder content with the gradient, shown until `poser` replaces it, or the only
        // content if the gates below close the activity.
        val racine = FrameLayout(this).apply { background = fond() }
        setContentView(racine)

        // Profil verrouillé : l'écran n'est pas accessible.
        if (Verrou.requis(this)) {
            // The activity finishes and returns before `demarrer`, so no page is ever built.
            Actions.toast(this, s(this, R.string.sync_toast_profil_protege))
            finish(); return
        }

        // Réservé au responsable sur un profil enfant.
        if (!premier && Profils.enfantActif(this) && !Profils.responsableValide()) {
            // `demarrer` runs only from the success callback of the responsible check; the other
            // callback closes the screen.
            Profils.exigerResponsable(this, { demarrer() }, { finish() })
            return
        }
        demarrer()
    }

    /**
     * Chooses the first page. During the first-run flow it may close immediately, and a connection
     * awaiting confirmation always leads to the TROUVES choice.
     */
    private fun demarrer() {
        // In the first-run flow a direct YouTube opening or a pending confirmation is handled by
        // that flow, so this screen closes instead of showing them.
        if (Parcours.actif(this)) {
            if (youtubeDirect) { finish(); return }
            if (Sync.etat(this).aConfirmer) { PremierAiguillage.avancer(this); finish(); return }
        }
        // A connection still awaiting confirmation resumes the post-connection discovery, with
        // `apresConnexion` set so the user must finish the choice.
        if (Sync.etat(this).aConfirmer) {
            apresConnexion = true
            ecran = Ecran.TROUVES
            chercher()
            return
        }
        // Direct YouTube opening only lands on the YouTube page when it can be offered and is not
        // already connected; otherwise the normal page is shown.
        if (youtubeDirect && youtubeOffrable() && !YtAccount.connected(this)) {
            ecran = Ecran.YOUTUBE; render(); return
        }
        render()
    }

    /**
     * Restarts the probe and registers the `Sync` relaunch hook for as long as the screen is
     * visible.
     */
    override fun onResume() {
        super.onResume()
        // Removing before posting keeps a single probe chain even if `onResume` runs several
        // times.
        hand.removeCallbacks(sonde)
        hand.postDelayed(sonde, 2500)
        // Global hook: when `Sync` asks for a relaunch while this screen is active and not
        // finishing, the app restarts through `SauvegardeLocale`.
        Sync.surRelance = {
            runOnUiThread { if (!isFinishing && !isDestroyed) SauvegardeLocale.restartApp(this) }
        }
    }

    /**
     * Mirrors `onResume`: the probe stops and the relaunch hook is released while the screen is
     * hidden.
     */
    override fun onPause() {
        hand.removeCallbacks(sonde)
        // Cleared so a hidden or finishing activity is never used to restart the app.
        Sync.surRelance = null
        super.onPause()
    }

    /** Détecte une connexion ou une déconnexion faite ailleurs, et rafraîchit l'écran dans ce cas seulement. */
    private fun verifierConnexionExterne() {
        // Only the pages that depend on the connection state are refreshed; TROUVES and YOUTUBE
        // are left alone.
        if (ecran != Ecran.ACCUEIL && ecran != Ecran.CODE) return
        // A throwing check returns without touching `etaitConnecte`, so the change is detected on
        // a later run.
        val connecte = try { Sync.connecte(this) } catch (e: Throwable) { return }

        // Unchanged state means no redraw, which keeps focus and scroll position stable between
        // probe runs.
        if (connecte == etaitConnecte) return
        etaitConnecte = connecte
        // A disconnection made elsewhere always brings the user back to the home page in its
        // disconnected form.
        if (!connecte) { ecran = Ecran.ACCUEIL; render(); return }

        // La demande de code en cours n'a plus lieu d'être.
        annul.annuler(); annul = JetonAnnulation(); code = null; messageCode = null
        // `demarrer` may switch to TROUVES when the new connection awaits confirmation. The
        // YouTube step below only applies if it left the home page selected.
        demarrer()
        // On TV, a new connection goes on to the YouTube page when it can be offered, is not
        // connected and no activation is running.
        if (ecran == Ecran.ACCUEIL && tv && youtubeOffrable() && !YtAccount.connected(this) && !ytEnCours) {
            ecran = Ecran.YOUTUBE
            render()
        }
    }

    /** Carte QR (TV, hors profil enfant). */
    private fun carteQr(): LinearLayout? {
        // Shown only on TV and never under a child profile; the caller skips it on null.
        if (!tv || Profils.enfantActif(this)) return null
        // Reuses the same card object across renders, so the object owned by `qrc` is the one
        // `onDestroy` stops.
        val q = qrc ?: QrCarte(this, true).also { qrc = it }
        return q.carte(s(this, R.string.sync_carte_qr), 200)
    }

    /**
     * Releases everything shared outside the activity: the QR card, the probe, the global photo
     * callback, and the pending code request through its token.
     */
    override fun onDestroy() { qrc?.stop(); qrc = null; hand.removeCallbacks(sonde); PhotoCompte.surArrivee = null; annul.annuler(); super.onDestroy() }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // On the first-run home page, while not connected, back is refused with a toast naming the
        // two allowed buttons.
        if (premier && ecran == Ecran.ACCUEIL && !Sync.connecte(this)) {
            Actions.toast(this, s(this, R.string.sync_toast_choisir_connecter_ou_plus_tard, s(this, R.string.sync_btn_connecter), s(this, R.string.commun_plus_tard))); return
        }
        when {
            // Leaving the CODE page cancels the running code request by swapping tokens.
            ecran == Ecran.CODE -> { annul.annuler(); annul = JetonAnnulation(); ecran = Ecran.ACCUEIL; render() }
            // Back is ignored while a YouTube activation runs, so the page cannot close under it.
            ecran == Ecran.YOUTUBE -> if (!ytEnCours) sortirDeYoutube()
            // After a connection the choice must be made with the buttons, so back only shows a
            // reminder.
            ecran == Ecran.TROUVES && apresConnexion -> Actions.toast(this, s(this, R.string.sync_toast_choisir_option))
            ecran == Ecran.TROUVES -> { ecran = Ecran.ACCUEIL; render() }
            // On other pages a first-run step closes through `terminerPremier` instead of a plain
            // `finish`.
            premier -> terminerPremier()
            else -> finish()
        }
    }

    // ---------- apparence ----------

    private fun Int.dp(): Int = Ui.dp(this@SyncActivity, this)

    /**
     * Rounded background from the shared `Ui` helper; `contour` and `ombre` default to 0.
     */
    private fun rond(couleur: Int, r: Int, contour: Int = 0, ombre: Int = 0) =
        Ui.rounded(this, couleur, r, contour, ombre)

    /**
     * Linear layout params in pixels (-1 = MATCH_PARENT, -2 = WRAP_CONTENT) with optional margins;
     * the named arguments keep callers readable.
     */
    private fun marges(l: Int, h: Int, haut: Int = 0, bas: Int = 0, gauche: Int = 0, droite: Int = 0) =
        LinearLayout.LayoutParams(l, h).apply { setMargins(gauche, haut, droite, bas) }

    /**
     * Vertical two-stop gradient used as the window background on every page.
     */
    private fun fond() = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        intArrayOf(0xFF161B24.toInt(), 0xFF0E1117.toInt()))

    /**
     * Plain filled circle, used behind avatar initials.
     */
    private fun oval(c: Int) = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(c) }

    /**
     * Text view factory. When both flags are set, `leger` wins because its typeface is applied
     * last.
     */
    private fun txt(s: String, sp: Float, couleur: Int, gras: Boolean = false, leger: Boolean = false) = TextView(this).apply {
        // Hyphenation off and simple line breaking, so words wrap whole.
        text = s; textSize = sp; setTextColor(couleur); hyphenationFrequency = Layout.HYPHENATION_FREQUENCY_NONE; breakStrategy = Layout.BREAK_STRATEGY_SIMPLE
        if (gras) typeface = Typeface.DEFAULT_BOLD
        if (leger) typeface = Typeface.create("sans-serif-light", Typeface.NORMAL)
    }

    /** Rend une ligne cliquable et focusable : fond clair au focus, textes et capsule recolorés. */
    private fun carte(box: LinearLayout, titres: List<TextView>, discrets: List<TextView>, rayon: Int = 20, chip: Pair<FrameLayout, ImageView>? = null, action: () -> Unit): LinearLayout = box.apply {
        // Focusable so the row can be reached with a remote on TV, clickable for touch.
        isFocusable = true; isClickable = true
        // A `StateListDrawable` uses the first state that matches, so focused comes before
        // pressed, and the empty state list last catches every other case.
        background = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), Ui.avecAnneau(this@SyncActivity, rond(0xFFF1F3F4.toInt(), rayon), rayon))
            addState(intArrayOf(android.R.attr.state_pressed), rond(0xFF343A44.toInt(), rayon))
            addState(intArrayOf(), rond(0xFF272B33.toInt(), rayon))
        }
        setOnClickListener { action() }
        // Recolors the row's content to stay readable on the focused background, then applies the
        // shared focus effect with a 1.03f factor.
        onFocusChangeListener = View.OnFocusChangeListener { v, f ->
            titres.forEach { it.setTextColor(if (f) 0xFF1B1C1E.toInt() else 0xFFE8EAED.toInt()) }
            discrets.forEach { it.setTextColor(if (f) 0xFF3C4043.toInt() else 0xFF9AA0A6.toInt()) }
            chip?.let { (cc, ic) ->
                ic.setColorFilter(if (f) 0xFF06222A.toInt() else 0xFF7DE3F4.toInt())
                cc.background = rond(if (f) 0xFF22D3EE.toInt() else 0x2622D3EE, 13)
            }
            Ui.focusFx(v, f, 1.03f, true)
        }
    }

    /**
     * Full-width action button: `primaire` picks the filled style, and `danger` only changes the
     * text colors of a non-primary button.
     */
    private fun bouton(label: String, primaire: Boolean, danger: Boolean = false, action: () -> Unit) = TextView(this).apply {
        text = label; textSize = 18f; typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER
        // The resting fill is also passed to the focus ring as `normal`.
        val fond = if (primaire) 0xFF22D3EE.toInt() else 0xFF272B33.toInt()
        // Resting text color: primary wins over danger, so a primary danger button keeps the
        // primary text color.
        val texte = if (primaire) 0xFF06222A.toInt() else if (danger) 0xFFF87171.toInt() else 0xFFE8EAED.toInt()
        setTextColor(texte); minimumHeight = 58.dp(); isFocusable = true; isClickable = true
        background = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), Ui.avecAnneau(this@SyncActivity, rond(0xFFF1F3F4.toInt(), 22), 22, normal = fond))
            addState(intArrayOf(android.R.attr.state_pressed), rond(if (primaire) 0xFF1BB4CC.toInt() else 0xFF343A44.toInt(), 22))
            addState(intArrayOf(), rond(fond, 22))
        }
        // When focused the text takes a dark color, darker red for danger, and it returns to the
        // resting color on blur.
        onFocusChangeListener = View.OnFocusChangeListener { v, f ->
            setTextColor(if (f) (if (danger) 0xFFB91C1C.toInt() else 0xFF1B1C1E.toInt()) else texte)
            Ui.focusFx(v, f, 1.03f, true)
        }
        setOnClickListener { action() }
    }

    /** Action secondaire légère : sans fond, anneau au focus. */
    private fun discret(label: String, action: () -> Unit) = TextView(this).apply {
        text = label; textSize = 15f; gravity = Gravity.CENTER; setTextColor(0xFF9AA0A6.toInt())
        minimumHeight = 48.dp(); isFocusable = true; isClickable = true; setPadding(18.dp(), 0, 18.dp(), 0)
        // Transparent at rest; only the focus state draws a visible background.
        background = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), Ui.avecAnneau(this@SyncActivity, rond(0xFFF1F3F4.toInt(), 22), 22))
            addState(intArrayOf(), rond(0x00000000, 22))
        }
        onFocusChangeListener = View.OnFocusChangeListener { _, f ->
            setTextColor(if (f) 0xFF1B1C1E.toInt() else 0xFF9AA0A6.toInt())
        }
        setOnClickListener { action() }
    }

    /** Cadre défilant centré, avec le focus initial éventuel. */
    private fun poser(contenu: LinearLayout, focus: View? = null) {
        // Inner padded column; TV padding is a little narrower at the sides and shorter at the
        // top.
        val bloc = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; clipChildren = false; clipToPadding = false
            setPadding(if (tv) 24.dp() else 20.dp(), if (tv) 28.dp() else 32.dp(), if (tv) 24.dp() else 20.dp(), 28.dp())
            addView(contenu, LinearLayout.LayoutParams(-1, -2))
        }
        // On TV the content is capped at 780dp and centered; elsewhere it fills the width.
        val centreur = FrameLayout(this).apply {
            clipChildren = false; clipToPadding = false
            addView(bloc, FrameLayout.LayoutParams(if (tv) 780.dp() else -1, -2, Gravity.CENTER_HORIZONTAL))
        }
        // Scroll root filling the viewport so short pages still get the full background; clipping
        // is off so focus scaling is not cut off.
        val racine = ScrollView(this).apply {
            background = fond(); isFillViewport = true; isVerticalScrollBarEnabled = false; clipChildren = false; clipToPadding = false
            addView(centreur, ViewGroup.LayoutParams(-1, -2))
        }
        // Every render replaces the whole content, so views from the previous render, and any
        // focus inside them, are discarded.
        setContentView(racine)
        // Focus is requested after the new tree is attached; without `post` the request would run
        // before layout.
        focus?.post { focus.requestFocus() }
    }

    /** En-tête centré (titre fin + phrase), logo optionnel. */
    private fun entete(titre: String, phrase: String, logo: Boolean) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL; clipChildren = false
        // Logo only when the caller asks for it, which every call site ties to the first-run flow.
        if (logo) addView(ImageView(this@SyncActivity).apply {
            setImageResource(R.drawable.logo); scaleType = ImageView.ScaleType.FIT_CENTER
        }, marges(if (tv) 56.dp() else 44.dp(), if (tv) 56.dp() else 44.dp(), bas = 14.dp()))
        addView(txt(titre, if (tv) 32f else 26f, 0xFFE8EAED.toInt(), leger = true).apply { gravity = Gravity.CENTER_HORIZONTAL })
        addView(txt(phrase, 16f, 0xFF9AA0A6.toInt()).apply { gravity = Gravity.CENTER_HORIZONTAL; setLineSpacing(0f, 1.1f); setPadding(0, 10.dp(), 0, 0) })
    }

    /** Bloc d'information non cliquable : capsule d'icône, titre et texte. */
    private fun info(icone: String, titre: String, sous: String, couleurTitre: Int = 0xFFE8EAED.toInt()) = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL; setPadding(18.dp(), 16.dp(), 18.dp(), 16.dp())
        background = rond(0xFF272B33.toInt(), 22)
        val cc = chipBox(icone).first
        addView(cc, marges(42.dp(), 42.dp(), droite = 14.dp()))
        addView(LinearLayout(this@SyncActivity).apply {
            orientation = LinearLayout.VERTICAL
            addView(txt(titre, 17f, couleurTitre, gras = true))
            addView(txt(sous, 14f, 0xFF9AA0A6.toInt()).apply { setLineSpacing(0f, 1.1f); setPadding(0, 4.dp(), 0, 0) })
        }, LinearLayout.LayoutParams(0, -2, 1f))
        // Title and text are read as a single accessibility description.
        contentDescription = "$titre. $sous"
    }

    /** Capsule d'icône colorée. */
    private fun chipBox(icone: String): Pair<FrameLayout, ImageView> {
        // Falls back to an empty `ImageView` when the icon cannot be built, so callers always get
        // a pair to recolor.
        val iv = Ic.image(this, icone, 0xFF7DE3F4.toInt()) ?: ImageView(this)
        val cc = FrameLayout(this).apply {
            background = rond(0x2622D3EE, 13)
            addView(iv, FrameLayout.LayoutParams(24.dp(), 24.dp(), Gravity.CENTER))
        }
        return cc to iv
    }

    /** Texte lisible d'un code de résultat de synchronisation. */
    internal fun msg(code: String?): String = Sync.messageTexte(this, code)

    /** Nom affiché des profils portant un nom par défaut. */
    private fun nomAffiche(nom: String): String = when {
        // Matching is case-insensitive: "principal" and "PRINCIPAL" both get the localized default
        // name.
        nom.equals("Principal", ignoreCase = true) -> s(this, R.string.sync_nom_principal)
        nom.equals("Profil", ignoreCase = true) -> s(this, R.string.sync_nom_profil_defaut)
        else -> nom
    }

    /**
     * `genere` picks a labelled name: 1 and 2 wrap the raw name in their own template; any other
     * value goes through `nomAffiche`.
     */
    private fun nomTrouve(p: Sync.Trouve): String = when (p.genere) {
        1 -> s(this, R.string.sync_nom_ancienne_copie, p.nom)
        2 -> s(this, R.string.sync_nom_profil_court, p.nom)
        else -> nomAffiche(p.nom)
    }

    /**
     * Phrase naming the active profile for YouTube texts; an empty name falls back to a generic
     * "this profile".
     */
    private fun pourProfil(): String {
        val nom = YtAccount.nomProfil(this)
        return if (nom.isEmpty()) s(this, R.string.sync_pour_ce_profil) else s(this, R.string.sync_pour_profil_nomme, nomAffiche(nom))
    }

    /**
     * Single entry point for redrawing; it builds the page of the current `ecran` from the fields
     * as they are now.
     */
    internal fun render() = when (ecran) {
        Ecran.ACCUEIL -> ecranAccueil()
        Ecran.CODE -> ecranCode()
        Ecran.TROUVES -> ecranTrouves()
        Ecran.YOUTUBE -> ecranYoutube()
    }

    /** Accueil : reliée → état du compte ; sinon → explication et connexion. */
    private fun ecranAccueil() {
        // The connection is re-read on each render, so home always reflects the current state.
        if (Sync.connecte(this)) ecranConnecte() else ecranDeconnecte()
    }

    /**
     * Home while not connected: explanations, notices when connection is unavailable or the
     * profile is a child, then the connect button and the exits allowed in the current mode.
     */
    private fun ecranDeconnecte() {
        val racine = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; clipChildren = false; clipToPadding = false
        }
        racine.addView(entete(
            s(this, if (premier) R.string.sync_titre_deconnecte_premier else R.string.sync_titre_compte),
            s(this, R.string.sync_phrase_deconnecte), premier
        ), marges(-1, -2, bas = 22.dp()))
        // A closed session adds a red notice above the explanations.
        val session = Sync.etat(this)
        if (session.sessionFermee) racine.addView(info(
            "info", s(this, R.string.sync_session_fermee_titre), s(this, R.string.sync_session_fermee_corps), 0xFFF87171.toInt()
        ), marges(-1, -2, bas = 12.dp()))
        racine.addView(info("folder", s(this, R.string.sync_enregistre_titre), s(this, R.string.sync_enregistre_corps)),
            marges(-1, -2, bas = 12.dp()))
        racine.addView(info("lock", s(this, R.string.sync_jamais_titre), s(this, R.string.sync_jamais_corps)),
            marges(-1, -2, bas = 12.dp()))

        // Rubrique YouTube, facultative.
        if (youtubeOffrable()) racine.addView(info("play",
            if (tv) s(this, R.string.sync_yt_ensuite_titre, pourProfil()) else s(this, R.string.sync_yt_facultatif_titre),
            if (tv) s(this, R.string.sync_yt_ensuite_corps, pourProfil(), s(this, R.string.commun_plus_tard)) else s(this, R.string.sync_yt_facultatif_corps)), marges(-1, -2, bas = 22.dp()))
        else racine.addView(View(this), marges(-1, 10.dp()))

        // When connection is unavailable, that notice wins over the child-profile notice; only one
        // of them is shown.
        val disponible = Sync.disponible()
        val enfant = Profils.enfantActif(this)
        if (!disponible) racine.addView(info("info", s(this, R.string.sync_indispo_titre), s(this, R.string.sync_indispo_corps), 0xFFF87171.toInt()), marges(-1, -2, bas = 14.dp()))
        else if (enfant) racine.addView(info("info", s(this, R.string.sync_enfant_titre), s(this, R.string.sync_enfant_corps), 0xFFF87171.toInt()), marges(-1, -2, bas = 14.dp()))

        carteQr()?.let { racine.addView(it, marges(-1, -2, bas = 14.dp())) }
        val connecter = bouton(s(this, R.string.sync_btn_connecter), true) { demarrerConnexion() }
        // The connect button is always built but only added when connection is available and the
        // profile is not a child. The focus choice below relies on this same condition.
        if (disponible && !enfant) racine.addView(connecter, marges(-1, -2))

        // Sur téléphone et tablette, YouTube peut s'activer sans relier le compte.
        if (!tv && youtubeOffrable() && !YtAccount.connected(this)) {
            val expire = YtAccount.expire(this)
            racine.addView(ligneAction("play",
                s(this, if (expire) R.string.sync_yt_reconnecter_titre else R.string.sync_yt_activer_titre, pourProfil()),
                s(this, R.string.sync_yt_code_sans_drive)) { activerYoutube() }, marges(-1, -2, haut = 10.dp()))
        }

        // In the first-run flow, "later" records the "plus-tard" step before leaving.
        val plusTard = if (premier) discret(s(this, R.string.commun_plus_tard)) {
            Sync.marquerEtape(this, "plus-tard"); terminerPremier()
        } else null
        plusTard?.let { racine.addView(it, marges(-2, -2, haut = 10.dp()).apply { gravity = Gravity.CENTER_HORIZONTAL }) }

        // Close is only offered when there is no connect button and the screen is not a first-run
        // step, so the page always keeps an exit.
        val fermer = if ((disponible && !enfant) || premier) null else bouton(s(this, R.string.commun_fermer), false) { finish() }
        fermer?.let { racine.addView(it, marges(-1, -2, haut = 10.dp())) }
        // Focus order: connect when shown, else "later", else close. For example, with connection
        // unavailable outside the first run, only close exists and gets the focus.
        val focus: View? = if (disponible && !enfant) connecter else plusTard ?: fermer
        poser(racine, focus)
    }

    /** Écran du compte relié : état, actions du profil et déconnexion. */
    private fun ecranConnecte() {
        // Connected home page: account status, per-profile actions, then the adult-only settings
        // and disconnection.
        val aff = Sync.etat(this)
        val enfant = Profils.enfantActif(this)
        // A missing note becomes empty so the string comparisons below need no null checks.
        val note = aff.note ?: ""
        val codeErr = aff.codeErreur
        val racine = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; clipChildren = false; clipToPadding = false
        }
        racine.addView(entete(
            s(this, if (premier) R.string.sync_titre_connecte else R.string.sync_titre_compte),
            aff.mail?.let { s(this, R.string.sync_phrase_connecte_mail, it) } ?: s(this, R.string.sync_phrase_connecte),
            premier
        ), marges(-1, -2, bas = 20.dp()))

        // Photo du profil actif, si disponible.
        val photo = runCatching { PhotoCompte.pour(this, Profils.actifId(this), Profils.enfantActif(this)) }.getOrNull()
        // No photo, or a failure while fetching it, means no image row.
        if (photo != null) racine.addView(ImageView(this).apply {
            setImageBitmap(PhotoCompte.rond(photo, 72.dp()))
            contentDescription = s(this@SyncActivity, R.string.sync_cd_photo_compte)
        }, marges(72.dp(), 72.dp(), bas = 14.dp()).apply { gravity = Gravity.CENTER_HORIZONTAL })

        // Dernière synchro + détail de l'état.
        val quoi = if (aff.dernierOkMs > 0) s(this, R.string.sync_quand_derniere, Sync.ilYa(this, aff.dernierOkMs)) else s(this, R.string.sync_quand_jamais)
        // First match wins. For example, with an error code and a sync running, the text is "in
        // progress"; once the sync ends, the error message takes over.
        val detail = when {
            synchro || aff.enCours -> s(this, R.string.sync_detail_en_cours)
            aff.modeEssai -> s(this, R.string.sync_detail_pause_essai)
            aff.profilTest -> s(this, R.string.sync_detail_pause_profil_test)
            aff.enfant -> s(this, R.string.sync_detail_pause_enfant)
            codeErr != null -> msg(codeErr)
            // A result message only shows when there is no error code, so a stale result never
            // hides an error.
            resultatSynchro != null -> resultatSynchro!!
            note == "phrase-requise" -> msg("phrase-requise")
            note == "phrase-fausse" -> msg("phrase-fausse")
            note == "meta-introuvable" || note == "foyer-trop-gros" -> msg(note)
            note == "dossier-recree" || note == "dossier-restaure" -> msg(note)
            note == "sauvegarde-impossible" -> msg(note)
            note.startsWith("alignement-") -> msg(note)
            // Pending uploads get a variant when `attente` is positive.
            aff.aEnvoyer -> s(this, if (aff.attente > 0) R.string.sync_detail_a_envoyer_attente else R.string.sync_detail_a_envoyer)
            else -> s(this, R.string.sync_detail_a_jour)
        }
        // Error styling, an info icon and a red title, only when an error code exists and no sync
        // is running, matching the choice of detail text above.
        racine.addView(info(
            if (codeErr != null && !synchro && !aff.enCours) "info" else "cloud-sync",
            quoi, detail, if (codeErr != null && !synchro && !aff.enCours) 0xFFF87171.toInt() else 0xFFE8EAED.toInt()
        ), marges(-1, -2, bas = 10.dp()))

        // Rétablir l'ancien profil remplacé (jamais sous un profil enfant).
        if (!enfant) Sync.ancienProfil(this)?.let { (ancien, origine) ->
            val restants = Profils.joursRestants(ancien)
            // `restants` is passed both as the plural count and as a format argument.
            racine.addView(ligneAction("undo",
                s(this, if (origine == "aligne") R.string.sync_ancien_titre_aligne else R.string.sync_ancien_titre_remplace),
                n(this, R.plurals.sync_ancien_corps, restants, nomAffiche(ancien.nom), restants)
            ) { confirmerRetablirAncien(ancien) }, marges(-1, -2, bas = 10.dp()))
        }

        racine.addView(info("folder", s(this, R.string.sync_drive_connecte_titre), s(this, R.string.sync_drive_connecte_corps)),
            marges(-1, -2, bas = 10.dp()))

        // État YouTube du profil.
        val ytActif = YtAccount.permis(this) && YtAccount.connected(this)
        if (enfant) racine.addView(info("play", s(this, R.string.sync_yt_indispo_titre), s(this, R.string.sync_yt_indispo_corps)), marges(-1, -2, bas = 16.dp()))
        else if (ytActif) racine.addView(info("play", s(this, R.string.sync_yt_actif_titre, pourProfil()), s(this, R.string.sync_yt_actif_corps)), marges(-1, -2, bas = 16.dp()))
        else if (YtAccount.expire(this)) racine.addView(info("play", s(this, R.string.sync_yt_expire_titre, pourProfil()), s(this, R.string.sync_yt_expire_corps), 0xFFF87171.toInt()), marges(-1, -2, bas = 16.dp()))
        else racine.addView(info("play", s(this, R.string.sync_yt_pas_actif_titre, pourProfil()),
            s(this, if (YtAccount.configured()) R.string.sync_yt_pas_actif_corps else R.string.sync_yt_pas_configure_corps)), marges(-1, -2, bas = 16.dp()))

        // Continuer (première installation).
        val continuer = if (premier) bouton(s(this, R.string.commun_continuer), true) {
            Sync.marquerEtape(this, "fait"); terminerPremier()
        } else null
        continuer?.let { racine.addView(it, marges(-1, -2, bas = 10.dp())) }

        // Primary style only outside the first run, where the continue button is the primary one;
        // the label shows when a sync is running.
        val maintenant = bouton(s(this, if (synchro) R.string.sync_btn_synchro_en_cours else R.string.sync_btn_synchroniser), !premier) { synchroniserMaintenant() }
        racine.addView(maintenant, marges(-1, -2, bas = 10.dp()))

        // YouTube : coupure si actif, activation sinon.
        if (youtubeOffrable()) racine.addView(
            if (ytActif) ligneAction("close", s(this, R.string.sync_yt_couper_titre, pourProfil()),
                s(this, R.string.sync_yt_couper_corps)) { confirmerCouperYoutube() }
            else ligneAction("play",
                s(this, if (YtAccount.expire(this)) R.string.sync_yt_reconnecter_titre else R.string.sync_yt_activer_titre, pourProfil()),
                s(this, R.string.sync_yt_code_drive_intact)) { activerYoutube() },
            marges(-1, -2, bas = 10.dp())
        )

        carteQr()?.let { racine.addView(it, marges(-1, -2, bas = 10.dp())) }

        // Avis à rétablir (jamais sous un profil enfant).
        val avisARetablir = Sync.avisARetablir(this)
        // Only shown when there is at least one review to restore, and never for a child.
        if (avisARetablir > 0 && !enfant) racine.addView(ligneAction("cloud-sync",
            s(this, R.string.sync_avis_titre, avisARetablir), s(this, R.string.sync_avis_corps)) {
            confirmerRetablirAvis()
        }, marges(-1, -2, bas = 10.dp()))

        // Phrase secrète de chiffrement.
        run {
            // Both REQUISE and FAUSSE lead to the same "required" texts; any other state gets the
            // optional wording.
            val (titre, sous, gm) = when (aff.phrase) {
                Sync.EtatPhrase.ACTIVE -> Triple(s(this, R.string.sync_phrase_active_titre), s(this, R.string.sync_phrase_active_corps), "lock")
                Sync.EtatPhrase.REQUISE, Sync.EtatPhrase.FAUSSE -> Triple(s(this, R.string.sync_phrase_requise_titre), s(this, R.string.sync_phrase_requise_corps), "lock")
                else -> Triple(s(this, R.string.sync_phrase_facultative_titre), s(this, R.string.sync_phrase_avertissement), "lock")
            }
            val (cc, ic) = chipBox(gm)
            val rTitre = txt(titre, 17f, 0xFFE8EAED.toInt(), gras = true)
            val rPhrase = txt(sous, 13f, 0xFF9AA0A6.toInt()).apply { setPadding(0, 2.dp(), 0, 0); setLineSpacing(0f, 1.1f) }
            val fiche = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setPadding(14.dp(), 12.dp(), 14.dp(), 12.dp()); minimumHeight = 68.dp()
                addView(cc, marges(42.dp(), 42.dp(), droite = 14.dp()))
                addView(LinearLayout(this@SyncActivity).apply { orientation = LinearLayout.VERTICAL; addView(rTitre); addView(rPhrase) }, LinearLayout.LayoutParams(0, -2, 1f))
                contentDescription = "$titre. $sous"
            }
            carte(fiche, listOf(rTitre), listOf(rPhrase), 20, Pair(cc, ic)) { dialoguePhrase(aff.phrase) }
            // The card is built for every profile but only added for adults.
            if (!enfant) racine.addView(fiche, marges(-1, -2, bas = 10.dp()))
        }

        // Retrouver la sauvegarde → découverte.
        run {
            val (cc, ic) = chipBox("users")
            val titre = s(this, R.string.sync_retrouver_titre)
            val sous = s(this, R.string.sync_retrouver_corps)
            val rTitre = txt(titre, 17f, 0xFFE8EAED.toInt(), gras = true)
            val rSous = txt(sous, 13f, 0xFF9AA0A6.toInt()).apply { setPadding(0, 2.dp(), 0, 0) }
            val fiche = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setPadding(14.dp(), 12.dp(), 14.dp(), 12.dp()); minimumHeight = 68.dp()
                addView(cc, marges(42.dp(), 42.dp(), droite = 14.dp()))
                addView(LinearLayout(this@SyncActivity).apply { orientation = LinearLayout.VERTICAL; addView(rTitre); addView(rSous) }, LinearLayout.LayoutParams(0, -2, 1f))
                contentDescription = "$titre. $sous"
            }
            // `apresConnexion` is cleared so the TROUVES page offers a close button instead of the
            // choice-ending one.
            carte(fiche, listOf(rTitre), listOf(rSous), 20, Pair(cc, ic)) {
                apresConnexion = false; ecran = Ecran.TROUVES; chercher()
            }
            racine.addView(fiche, marges(-1, -2, bas = 10.dp()))
        }

        // Code de protection du profil : profils adultes seulement.
        if (!enfant) {
            val protege = Verrou.protegeActif(this)
            // The request code 71 is the one `onActivityResult` watches to redraw home after the
            // profile-code dialog.
            racine.addView(ligneAction(if (protege) "lock" else "unlock",
                s(this, if (protege) R.string.sync_code_protege_titre else R.string.sync_code_facultatif_titre),
                if (protege) s(this, R.string.sync_code_protege_corps)
                else s(this, R.string.sync_code_facultatif_corps, 6)
            ) { VerrouUi.dialogueCodeProfil(this, !tv, 71) }, marges(-1, -2, bas = 10.dp()))
        }

        // Appareil de référence.
        if (!enfant) {
            // An adult on the reference device sees a plain notice; otherwise the row to become
            // the reference.
            if (Sync.estReference(this)) {
                racine.addView(info("check", s(this, R.string.sync_ref_est_titre), s(this, R.string.sync_ref_est_corps)),
                    marges(-1, -2, bas = 10.dp()))
            } else {
                racine.addView(ligneAction("cloud-sync", s(this, R.string.sync_ref_faire_titre),
                    s(this, R.string.sync_ref_faire_corps, 30)) { confirmerReference() },
                    marges(-1, -2, bas = 10.dp()))
            }
        }

        // Déconnexion de tous les appareils : jamais sous un profil enfant.
        if (!enfant) racine.addView(ligneAction("shield", s(this, R.string.sync_deco_tous_titre),
            s(this, R.string.sync_deco_tous_corps)) { confirmerDeconnexionTous() },
            marges(-1, -2, bas = 10.dp()))

        // Déconnexion : jamais sous un profil enfant.
        if (!enfant) {
            // Red-text button; disconnection needs a confirmation in `confirmerDeconnexion`.
            val dec = bouton(s(this, R.string.sync_btn_deconnecter), false, danger = true) { confirmerDeconnexion() }
            racine.addView(dec, marges(-1, -2, haut = 6.dp()))
        }
        // Initial focus goes to the first-run continue button, or else to the sync button.
        poser(racine, continuer ?: maintenant)
    }

    /** Ligne d'action cliquable : capsule d'icône, titre et sous-titre. */
    private fun ligneAction(icone: String, titre: String, sous: String, action: () -> Unit): LinearLayout {
        // Shared builder for action rows; the title and subtitle are registered with `carte` so
        // focus recolors them.
        val rTitre = txt(titre, 17f, 0xFFE8EAED.toInt(), gras = true)
        val rSous = txt(sous, 13f, 0xFF9AA0A6.toInt()).apply { setPadding(0, 2.dp(), 0, 0); setLineSpacing(0f, 1.1f) }
        val (cc, ic) = chipBox(icone)
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(14.dp(), 12.dp(), 14.dp(), 12.dp()); minimumHeight = 68.dp()
            addView(cc, marges(42.dp(), 42.dp(), droite = 14.dp()))
            addView(LinearLayout(this@SyncActivity).apply { orientation = LinearLayout.VERTICAL; addView(rTitre); addView(rSous) }, LinearLayout.LayoutParams(0, -2, 1f))
            contentDescription = "$titre. $sous"
        }
        // `carte` configures and returns the same box.
        return carte(box, listOf(rTitre), listOf(rSous), 20, Pair(cc, ic), action)
    }

    /** Retour du dialogue de code de profil : l'accueil est redessiné. */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the profile-code dialog's request code triggers a redraw, and only on home, where
        // the protection row changes.
        if (requestCode == 71 && ecran == Ecran.ACCUEIL) render()
    }

    /** Déconnexion de tous les appareils, après deux confirmations. */
    private fun confirmerDeconnexionTous() {
        // Child profiles are refused before any dialog.
        if (Profils.enfantActif(this)) {
            Actions.toast(this, s(this, R.string.sync_toast_profil_adulte)); return
        }
        // First of two dialogs; continuing opens the final confirmation.
        AlertMolette(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(s(this, R.string.sync_dlg_deco_tous_titre))
            .setMessage(s(this, R.string.sync_dlg_deco_tous_corps))
            .setPositiveButton(s(this, R.string.commun_continuer)) { _, _ -> derniereConfirmation() }
            .setNegativeButton(s(this, R.string.commun_annuler), null).show()
    }

    private fun derniereConfirmation() {
        AlertMolette(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(s(this, R.string.sync_dlg_derniere_titre))
            .setMessage(s(this, R.string.sync_dlg_deco_tous_confirmer))
            .setPositiveButton(s(this, R.string.sync_dlg_deco_tous_oui)) { _, _ ->
                resultatSynchro = s(this, R.string.sync_etat_deco_en_cours)
                // The "in progress" result is shown before the thread starts, so home displays it
                // right away.
                render()
                // The revocation runs off the UI thread; its result is applied on the UI thread.
                Thread {
                    // Any exception becomes a failed result with the "sync-inattendu" code, so the
                    // UI step always gets a result.
                    val r = runCatching { Sync.deconnecterTous(this) }
                        .getOrElse { RevocationTotale.Resultat(false, false, "sync-inattendu") }
                    runOnUiThread {
                        if (isDestroyed) return@runOnUiThread
                        // A failure shows the readable text of the code returned by `Sync`.
                        resultatSynchro = if (r.ok) s(this, R.string.sync_etat_deco_demandee)
                        else msg(r.code)
                        render()
                    }
                }.start()
            }
            .setNegativeButton(s(this, R.string.commun_annuler), null).show()
    }

    // ---------- association d'un autre appareil ----------

    private fun demarrerConnexion() {
        // Without configured sync only a toast is shown.
        if (!Sync.disponible()) { Actions.toast(this, s(this, R.string.sync_toast_pas_configuree)); return }
        // Première installation : la connexion passe par l'aiguillage du parcours.
        if (Parcours.actif(this)) { PremierAiguillage.connexionVolontaire(this); finish(); return }
        // Cancels any previous request and clears the code state, so the CODE page starts in its
        // "requesting" form.
        annul.annuler(); annul = JetonAnnulation(); code = null; messageCode = null
        ecran = Ecran.CODE; render()
        // The thread captures this token rather than the field: later swaps of `annul` must not
        // revive it.
        val a = this; val jeton = annul
        Thread {
            try {
                // Both `Sync` calls on this thread receive the token.
                val c = Sync.demanderCode(a, jeton)
                // Skips publishing a code requested before the user left the CODE page.
                if (jeton.annulee()) return@Thread
                // The code is published on the UI thread while this thread goes on to wait for
                // authorization.
                runOnUiThread { if (!a.isDestroyed && !jeton.annulee()) { a.code = c; a.render() } }
                // Every waiting outcome is handled: authorized opens discovery, refused or expired
                // shows a message, cancelled does nothing, and a failure shows its code.
                when (val att = Sync.attendre(a, c, jeton)) {
                    is ResultatAttente.Autorise -> runOnUiThread {
                        if (a.isDestroyed || jeton.annulee()) return@runOnUiThread
                        // Authorization leads directly to the post-connection discovery, with
                        // `apresConnexion` set so the user must finish the choice.
                        a.code = null; a.apresConnexion = true; a.ecran = Ecran.TROUVES; a.chercher()
                    }
                    is ResultatAttente.Refuse ->
                        runOnUiThread { if (!a.isDestroyed && !jeton.annulee()) { a.messageCode = a.msg("auth-refuse"); a.code = null; a.render() } }
                    is ResultatAttente.Expire ->
                        runOnUiThread { if (!a.isDestroyed && !jeton.annulee()) { a.messageCode = a.msg("auth-expire"); a.code = null; a.render() } }
                    is ResultatAttente.Annule -> Unit
                    is ResultatAttente.Echec ->
                        runOnUiThread { if (!a.isDestroyed && !jeton.annulee()) { a.messageCode = a.msg(att.code); a.code = null; a.render() } }
                }
            } catch (e: SyncErreur) {
                // A cancellation surfacing as an ANNULE error stays silent; other `SyncErreur`s
                // show their own code.
                if (e.genre != Genre.ANNULE) runOnUiThread { if (!a.isDestroyed && !jeton.annulee()) { a.messageCode = a.msg(e.code); a.code = null; a.render() } }
            } catch (e: Throwable) {
                // Any other exception shows the generic unexpected-error message.
                runOnUiThread { if (!a.isDestroyed && !jeton.annulee()) { a.messageCode = a.msg("sync-inattendu"); a.code = null; a.render() } }
            }
        }.start()
    }

    /** Écran CODE — affiche l'adresse et le code à saisir sur un autre appareil. */
    private fun ecranCode() {
        // Reads `code` once so the page is built from one consistent value.
        val c = code
        val racine = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL; clipChildren = false; clipToPadding = false
        }
        racine.addView(entete(
            s(this, if (tv && youtubeOffrable() && !YtAccount.connected(this)) R.string.sync_code_titre_etape else R.string.sync_code_titre),
            s(this, R.string.sync_code_phrase), premier
        ), marges(-1, -2, bas = 22.dp()))
        var focus: View? = null
        // Three forms: code shown, failure with a new-code button, or request in progress.
        when {
            c != null -> {
                // The displayed and opened address always passes through `adresseSure`.
                val url = adresseSure(c.adresse)
                val cadre = LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
                    setPadding(20.dp(), 22.dp(), 20.dp(), 22.dp()); background = rond(0xFF272B33.toInt(), 26)
                    addView(txt(url.removePrefix("https://"), if (tv) 22f else 19f, 0xFF22D3EE.toInt(), gras = true).also {
                        it.gravity = Gravity.CENTER_HORIZONTAL
                    })
                    addView(txt(s(this@SyncActivity, R.string.sync_code_label), 13f, 0xFF9AA0A6.toInt()).also {
                        it.gravity = Gravity.CENTER_HORIZONTAL; it.setPadding(0, 14.dp(), 0, 4.dp())
                    })
                    addView(txt(c.codeUtilisateur, if (tv) 52f else 40f, 0xFFE8EAED.toInt(), gras = true).also {
                        it.gravity = Gravity.CENTER_HORIZONTAL; it.letterSpacing = 0.12f; it.setSingleLine()
                    })
                    // The code is spelled character by character for screen readers. For example,
                    // "AB-CD" becomes "A B - C D".
                    contentDescription = s(this@SyncActivity, R.string.sync_cd_code, url.removePrefix("https://"), c.codeUtilisateur.toCharArray().joinToString(" "))
                }
                racine.addView(cadre, marges(-1, -2, bas = 14.dp()))
                // Copy and open buttons only exist on touch layouts; a TV user types the code on
                // another device.
                if (!tv) {
                    // Téléphone et tablette : copier le code, ou ouvrir l'adresse dans un navigateur.
                    bouton(s(this, R.string.sync_btn_copier_code), true) {
                        try {
                            (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                                .setPrimaryClip(ClipData.newPlainText("Code Google", c.codeUtilisateur))
                            Actions.toast(this, s(this, R.string.sync_toast_code_copie))
                        } catch (e: Exception) {
                            Actions.toast(this, s(this, R.string.sync_toast_copie_impossible))
                        }
                    }.also { focus = it; racine.addView(it, marges(-1, -2, bas = 10.dp())) }
                    racine.addView(bouton(s(this, R.string.sync_btn_ouvrir_device), false) {
                        try {
                            // With no browser to handle the view intent, the exception becomes a
                            // toast.
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        } catch (e: Exception) {
                            Actions.toast(this, s(this, R.string.sync_toast_aucun_navigateur))
                        }
                    }, marges(-1, -2, bas = 10.dp()))
                }
                racine.addView(txt(s(this, R.string.sync_code_attente), 15f, 0xFF9AA0A6.toInt()).also {
                    it.gravity = Gravity.CENTER_HORIZONTAL
                }, marges(-1, -2, haut = 6.dp(), bas = 14.dp()))
            }
            // `messageCode` is only read when there is no code, matching the order set by the
            // background flow.
            messageCode != null -> {
                racine.addView(info("info", s(this, R.string.sync_code_impossible_titre), messageCode!!, 0xFFF87171.toInt()),
                    marges(-1, -2, bas = 16.dp()))
                val nouveau = bouton(s(this, R.string.sync_btn_nouveau_code), true) { demarrerConnexion() }
                focus = nouveau
                racine.addView(nouveau, marges(-1, -2, bas = 10.dp()))
            }
            else -> racine.addView(txt(s(this, R.string.sync_code_demande), 16f, 0xFF9AA0A6.toInt()).also {
                it.gravity = Gravity.CENTER_HORIZONTAL
            }, marges(-1, -2, bas = 18.dp()))
        }
        // Cancelling swaps the token before leaving, so pending results from the request are
        // discarded.
        val annuler = bouton(s(this, R.string.commun_annuler), false) { annul.annuler(); annul = JetonAnnulation(); ecran = Ecran.ACCUEIL; render() }
        racine.addView(annuler, marges(-1, -2))
        poser(racine, focus ?: annuler)
    }

    /** L'adresse d'appairage ne peut pointer que vers Google, sinon l'adresse par défaut est utilisée. */
    private fun adresseSure(adresse: String): String {
        // An unparsable address counts as null and falls back to the default.
        val uri = try { Uri.parse(adresse) } catch (e: Exception) { null }
        val host = uri?.host?.lowercase()
        val sure = uri != null && uri.scheme == "https" && (host == "google.com" || host?.endsWith(".google.com") == true)
        // The original string is returned unchanged when it passes.
        return if (sure) adresse else "https://www.google.com/device"
    }

    // ---------- retrouver la sauvegarde ----------

    private fun chercher() {
        // Clears the previous result and error, then draws the waiting state before the thread
        // starts.
        recherche = true; decouverte = null; erreurDecouverte = null; render()
        // The current token is handed to `Sync.decouvrir`; results are then applied whenever the
        // activity still exists.
        val a = this; val jeton = annul
        Thread {
            try {
                // A cancellation surfaces as an ANNULE error, which is dropped below and leaves
                // `recherche` unchanged.
                val d = Sync.decouvrir(a, jeton)
                runOnUiThread {
                    if (a.isDestroyed) return@runOnUiThread
                    a.recherche = false; a.decouverte = d; a.render()
                }
            } catch (e: SyncErreur) {
                // Other `SyncErreur`s end the search with their readable message.
                if (e.genre != Genre.ANNULE) runOnUiThread {
                    if (a.isDestroyed) return@runOnUiThread
                    a.recherche = false; a.erreurDecouverte = a.msg(e.code); a.render()
                }
            } catch (e: Throwable) {
                runOnUiThread { if (!a.isDestroyed) { a.recherche = false; a.erreurDecouverte = a.msg("sync-inattendu"); a.render() } }
            }
        }.start()
    }

    /** Initiale ronde colorée. */
    private fun avatar(p: Sync.Trouve, taille: Int): View =
        FrameLayout(this).apply {
            addView(TextView(this@SyncActivity).apply {
                // Initial of the displayed name, uppercased; a blank name gives "?".
                text = nomTrouve(p).trim().firstOrNull()?.uppercaseChar()?.toString() ?: "?"
                gravity = Gravity.CENTER; setTextColor(0xFF0E1117.toInt()); typeface = Typeface.DEFAULT_BOLD
                // The text size is in dip and proportional to the circle. For example, a size of
                // 52 gives 52 * 0.44 = 22.88.
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, taille * 0.44f)
                // The color index is clamped into the palette, so an out-of-range `couleur` such
                // as -1 uses the first color and a too-large one uses the last.
                background = oval(Profils.COULEURS[p.couleur.coerceIn(0, Profils.COULEURS.size - 1)])
            }, FrameLayout.LayoutParams(taille.dp(), taille.dp()))
        }

    /**
     * Écran TROUVES — profils de la sauvegarde sous forme de cartes cliquables
     * (avatar, nom, état, nombre d'appareils), puis les anciennes copies, puis l'action de fin.
     */
    private fun ecranTrouves() {
        // Profile choice page: waiting text, error with retry, or the lists of profiles and old
        // copies. When an existing account awaits a decision, the page is handed to
        // `ecranLiaisonExistante` instead.
        val racine = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; clipChildren = false; clipToPadding = false
        }
        val decouverte = this.decouverte
        // The decision page is only used after a connection, with a finished search, no error, and
        // discovery asking for a PROPOSER decision.
        val existant = apresConnexion && !recherche && erreurDecouverte == null
            && decouverte?.liaison == ReferenceSynchro.Liaison.PROPOSER
        racine.addView(entete(
            when {
                existant -> s(this, R.string.sync_trouves_titre_existant)
                apresConnexion -> s(this, R.string.sync_titre_connecte)
                else -> s(this, R.string.sync_retrouver_titre)
            },
            when {
                existant -> s(this, R.string.sync_trouves_phrase_existant)
                recherche -> s(this, R.string.sync_trouves_phrase_recherche)
                else -> s(this, R.string.sync_trouves_phrase_contenu)
            }, premier && apresConnexion
        ), marges(-1, -2, bas = 20.dp()))

        // `ecranLiaisonExistante` adds its own content and calls `poser`, so this method returns
        // without drawing anything more.
        if (existant && decouverte != null) {
            ecranLiaisonExistante(racine, decouverte)
            return
        }

        var focus: View? = null
        // The waiting state wins over an error, which wins over results.
        when {
            recherche -> racine.addView(txt(s(this, R.string.sync_trouves_instant), 16f, 0xFF9AA0A6.toInt()).also {
                it.gravity = Gravity.CENTER_HORIZONTAL
            }, marges(-1, -2, bas = 10.dp()))
            erreurDecouverte != null -> {
                racine.addView(info("info", s(this, R.string.sync_trouves_erreur_titre), erreurDecouverte!!, 0xFFF87171.toInt()),
                    marges(-1, -2, bas = 16.dp()))
                val reessayer = bouton(s(this, R.string.sync_btn_reessayer), true) { chercher() }
                focus = reessayer
                racine.addView(reessayer, marges(-1, -2, bas = 10.dp()))
                if (apresConnexion) racine.addView(bouton(s(this, R.string.commun_plus_tard), false) { plusTardLiaison() }, marges(-1, -2))
                else racine.addView(bouton(s(this, R.string.commun_fermer), false) { ecran = Ecran.ACCUEIL; render() }, marges(-1, -2))
            }
            decouverte != null -> {
                // `liste` keeps profiles not yet on this device and not deleted; it decides the
                // end button's label and style.
                val liste = decouverte.profils.filter { !it.local && !it.supprime }
                // The empty notice depends on the raw list; profiles that are all deleted or
                // orphaned give neither the notice nor any card.
                if (decouverte.profils.isEmpty()) {
                    racine.addView(info("cloud", s(this, R.string.sync_trouves_vide_titre), s(this, R.string.sync_trouves_vide_corps)),
                        marges(-1, -2, bas = 18.dp()))
                } else {
                    // Focus initial : première carte récupérable.
                    for (p in decouverte.profils.filter { !it.supprime && !it.orphelin }) {
                        val nom = nomTrouve(p)
                        val rTitre = txt(nom, 18f, 0xFFE8EAED.toInt(), gras = true)
                        // The date line is omitted when there is no modification time or it cannot
                        // be formatted.
                        val vu = p.modifie?.let { quand(it) }
                        // The detail joins local or recoverable state, device count and date with
                        // " · ". For example: "Already here · 2 devices · updated 3 days ago".
                        val detail = buildList {
                            add(s(this@SyncActivity, if (p.local) R.string.sync_trouve_deja_ici else R.string.sync_trouve_appuyer_recuperer))
                            add(n(this@SyncActivity, R.plurals.sync_trouve_n_appareils, p.appareils, p.appareils))
                            vu?.let { add(it) }
                        }.joinToString(" · ")
                        val rSous = txt(detail, 13f, 0xFF9AA0A6.toInt()).apply { setPadding(0, 2.dp(), 0, 0); setLineSpacing(0f, 1.1f) }
                        val (cc, ic) = chipBox(if (p.local) "check" else "download")
                        val fiche = LinearLayout(this).apply {
                            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                            setPadding(14.dp(), 12.dp(), 14.dp(), 12.dp()); minimumHeight = 76.dp()
                            addView(avatar(p, 52), marges(52.dp(), 52.dp(), droite = 14.dp()))
                            addView(LinearLayout(this@SyncActivity).apply { orientation = LinearLayout.VERTICAL; addView(rTitre); addView(rSous) },
                                LinearLayout.LayoutParams(0, -2, 1f))
                            addView(cc, marges(42.dp(), 42.dp(), gauche = 10.dp()))
                            contentDescription = s(this@SyncActivity, if (p.local) R.string.sync_cd_profil else R.string.sync_cd_recuperer_profil, nom)
                        }
                        carte(fiche, listOf(rTitre), listOf(rSous), 20, Pair(cc, ic)) {
                            // A profile already on this device only shows a toast; the others ask
                            // for confirmation before recovery.
                            if (!p.local) confirmerRecuperation(p) else Actions.toast(this, s(this, R.string.sync_toast_deja_ici))
                        }
                        racine.addView(fiche, marges(-1, -2, bas = 10.dp()))
                        // Initial focus goes to the first card that can actually be recovered.
                        if (focus == null && !p.local) focus = fiche
                    }
                }
                // Anciennes copies : chaque carte ouvre un choix (récupérer, supprimer, laisser).
                val nonFusionnables = decouverte.profils.filter { !it.supprime && it.orphelin }
                if (nonFusionnables.isNotEmpty()) {
                    // The section label is uppercased with the app's own locale, not the system
                    // one.
                    val eti = txt(s(this, R.string.sync_orphelins_titre).uppercase(LangueApp.locale(this)), 12f, 0xFF22D3EE.toInt(), gras = true)
                        .apply { letterSpacing = 0.12f; setPadding(6.dp(), 0, 0, 0) }
                    racine.addView(eti, marges(-1, -2, haut = 8.dp(), bas = 8.dp()))
                    for (p in nonFusionnables) {
                        val nom = nomTrouve(p)
                        val rTitre = txt(nom, 17f, 0xFFE8EAED.toInt(), gras = true)
                        val rSous = txt(n(this, R.plurals.sync_orphelin_sous, p.appareils, p.appareils), 13f, 0xFF9AA0A6.toInt())
                            .apply { setPadding(0, 2.dp(), 0, 0); setLineSpacing(0f, 1.1f) }
                        val (cc, ic) = chipBox("folder")
                        val fiche = LinearLayout(this).apply {
                            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                            setPadding(14.dp(), 10.dp(), 14.dp(), 10.dp()); minimumHeight = 68.dp()
                            addView(avatar(p, 44), marges(44.dp(), 44.dp(), droite = 14.dp()))
                            addView(LinearLayout(this@SyncActivity).apply { orientation = LinearLayout.VERTICAL; addView(rTitre); addView(rSous) },
                                LinearLayout.LayoutParams(0, -2, 1f))
                            addView(cc, marges(42.dp(), 42.dp(), gauche = 10.dp()))
                            contentDescription = s(this@SyncActivity, R.string.sync_cd_ancienne_copie, nom)
                        }
                        carte(fiche, listOf(rTitre), listOf(rSous), 20, Pair(cc, ic)) { dialogueOrphelin(p) }
                        racine.addView(fiche, marges(-1, -2, bas = 10.dp()))
                    }
                }
                // Profils non récupérés : ignorés à la fin du choix.
                val aIgnorer = liste.filter { !it.orphelin }.map { it.id }
                // After a connection the page ends with the choice button; otherwise it only
                // offers a way back to the account page.
                if (apresConnexion) {
                    // With nothing left to recover, the button reads "continue" and is primary;
                    // otherwise it reads "don't recover" in the secondary style. Either way it
                    // ignores the non-orphan profiles of `liste`.
                    val terminer = bouton(if (liste.isEmpty()) s(this, R.string.commun_continuer) else s(this, R.string.sync_btn_ne_pas_recuperer), liste.isEmpty()) {
                        terminerChoix(aIgnorer)
                    }
                    racine.addView(terminer, marges(-1, -2, haut = 10.dp()))
                    if (focus == null) focus = terminer
                } else {
                    // Retour à l'écran du compte.
                    val fermer = bouton(s(this, R.string.commun_fermer), false) { ecran = Ecran.ACCUEIL; render() }
                    // The close button takes focus only when no card took it.
                    racine.addView(fermer, marges(-1, -2, haut = 10.dp())); if (focus == null) focus = fermer
                }
            }
        }
        poser(racine, focus)
    }

    /**
     * Compte déjà utilisé par un autre appareil : compare cet appareil au profil recommandé du compte,
     * et propose de le récupérer, de faire de cet appareil la référence, ou de garder les deux séparés.
     */
    private fun ecranLiaisonExistante(racine: LinearLayout, d: Sync.Decouverte) {
        // Decision page for an account already used elsewhere: compares the local profile count
        // with the recommended account profile and sets the buttons' emphasis from that
        // comparison.
        val recommande = d.recommande
        val estReference = recommande != null && d.reference?.profil == recommande.id
        // A recommended profile missing from `richesse` counts as 0, the same as having no
        // recommendation.
        val richesseRecommandee = recommande?.let { d.richesse[it.id] ?: 0L } ?: 0L
        val detail = recommande?.let {
            s(this, if (estReference) R.string.sync_liaison_reco_reference else R.string.sync_liaison_reco_riche,
                nomAffiche(it.nom), 30)
        } ?: s(this, R.string.sync_liaison_sans_reco)
        racine.addView(info("cloud", s(this, R.string.sync_liaison_titre), detail), marges(-1, -2, bas = 10.dp()))
        // The local side reads "empty" for a blank device, otherwise a count of local items.
        val local = if (d.localVierge) s(this, R.string.sync_cmp_appareil_vide)
        else n(this, R.plurals.sync_cmp_appareil_n, d.nLocal.toInt(), d.nLocal.toInt())
        val compte = recommande?.let {
            "   ·   " + n(this, R.plurals.sync_cmp_compte_n, richesseRecommandee.toInt(), nomAffiche(it.nom), richesseRecommandee.toInt())
        }.orEmpty()
        // Blocking when this device has data and more of it than the recommended profile. For
        // example, nLocal 12 against richesse 5 makes "use as reference" primary and focused, and
        // "recover" secondary.
        val estBloquant = !d.localVierge && d.nLocal > richesseRecommandee
        racine.addView(txt(listOf(local + compte, s(this, R.string.sync_cmp_legende)).joinToString("\n"), 14f, 0xFF9AA0A6.toInt()).apply {
            setLineSpacing(0f, 1.15f); setPadding(6.dp(), 0, 6.dp(), 0)
        }, marges(-1, -2, bas = 16.dp()))

        var focus: View? = null
        if (recommande != null) {
            // Recover is primary only when it would not replace a richer local state.
            val recup = bouton(s(this, R.string.sync_btn_recuperer_profil), !estBloquant) {
                confirmerAdoptionReference(recommande, d)
            }
            racine.addView(recup, marges(-1, -2, bas = 10.dp()))
            // In the blocking case focus moves to the reference button; without that button it
            // falls to "later".
            focus = if (estBloquant) null else recup
        }
        // Becoming the reference is only offered when this device has data and the account has no
        // reference yet.
        if (!d.localVierge && d.reference == null) {
            val ref = bouton(s(this, R.string.sync_btn_utiliser_reference), estBloquant) { confirmerReferenceLiaison(d) }
            racine.addView(ref, marges(-1, -2, bas = 10.dp()))
            if (estBloquant) focus = ref
        }
        racine.addView(bouton(s(this, R.string.sync_btn_garder_separe), false) { confirmerGarderSepare() },
            marges(-1, -2, bas = 10.dp()))
        // "Later" defers the decision through `plusTardLiaison`.
        val plusTard = discret(s(this, R.string.commun_plus_tard)) { plusTardLiaison() }
        racine.addView(plusTard, marges(-2, -2, haut = 6.dp()).apply { gravity = Gravity.CENTER_HORIZONTAL })
        // Focus falls back to "later" when no primary button was chosen.
        poser(racine, focus ?: plusTard)
    }

    private fun confirmerReferenceLiaison(d: Sync.Decouverte) {
        // The local count is passed both as the plural quantity and as an argument, followed by
        // the fixed 30.
        AlertMolette(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(s(this, R.string.sync_dlg_ref_liaison_titre))
            .setMessage(n(this, R.plurals.sync_dlg_ref_liaison_corps, d.nLocal.toInt(), d.nLocal.toInt(), 30))
            .setPositiveButton(s(this, R.string.sync_dlg_ref_liaison_oui)) { _, _ -> lancerReferenceLiaison(false) }
            .setNegativeButton(s(this, R.string.commun_annuler), null).show()
    }

    /**
     * Makes this device the reference from the decision page; called again with `forcer` set when
     * `Sync` reports that the local state is less complete.
     */
    internal fun lancerReferenceLiaison(forcer: Boolean) {
        Actions.toast(this, s(this, R.string.sync_etat_envoi_en_cours))
        val a = this
        Thread {
            // An exception becomes "sync-inattendu"; null means success.
            val erreur = runCatching { Sync.referenceDepuisLiaison(a, forcer) }.getOrDefault("sync-inattendu")
            runOnUiThread {
                if (a.isDestroyed) return@runOnUiThread
                // These codes keep the user on the decision page: one asks whether to force, the
                // others show a toast and redraw.
                when (erreur) {
                    "reference-moins-riche" -> { a.demanderForcer { lancerReferenceLiaison(true) }; return@runOnUiThread }
                    "reference-vierge", "enfant-sans-code" -> { Actions.toast(a, a.msg(erreur)); a.render(); return@runOnUiThread }
                    "decouverte-absente" -> { Actions.toast(a, a.msg(erreur)); a.render(); return@runOnUiThread }
                }
                // Any other error is shown, but the choice is still closed below.
                if (erreur != null) Actions.toast(a, a.msg(erreur))
                // Success or a non-blocking error both confirm the connection with no profiles to
                // ignore and start a sync.
                a.terminerChoix(emptyList())
            }
        }.start()
    }

    /** Demande s'il faut tout de même envoyer un état moins complet que celui du compte. */
    private fun demanderForcer(action: () -> Unit) {
        // When `Sync` kept the figures of its last comparison, the dialog shows both numbers;
        // otherwise it shows generic text.
        val comparaison = Sync.derniereComparaison
        AlertMolette(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(s(this, R.string.sync_dlg_moins_titre))
            .setMessage(if (comparaison != null) s(this, R.string.sync_dlg_moins_corps_chiffres, comparaison.first, comparaison.second)
            else s(this, R.string.sync_dlg_moins_corps))
            .setPositiveButton(s(this, R.string.sync_dlg_moins_oui)) { _, _ -> action() }
            .setNegativeButton(s(this, R.string.commun_annuler), null).show()
    }

    /** Récupère le profil recommandé du compte ; confirmation préalable si cet appareil n'est pas vierge. */
    private fun confirmerAdoptionReference(p: SyncRegistre.Entree, d: Sync.Decouverte? = null) {
        // A failed check counts as not blank, so the confirmation is shown rather than skipped.
        val vierge = runCatching { Profils.estVierge(this, Profils.actifId(this)) }.getOrDefault(false)
        if (vierge) {
            lancerAdoptionReference(p)
            return
        }
        val titre = s(this, R.string.sync_dlg_recuperer_titre, nomAffiche(p.nom))
        // With discovery data the body shows the local count and the recommended richness (0 when
        // missing); without it, a generic body.
        val corps = if (d != null) s(this, R.string.sync_dlg_adopter_corps_chiffres, d.nLocal, d.richesse[p.id] ?: 0L, 30,
            s(this, R.string.commun_retablir))
        else s(this, R.string.sync_dlg_adopter_corps, 30, s(this, R.string.commun_retablir))
        AlertMolette(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(titre)
            .setMessage(corps)
            .setPositiveButton(s(this, R.string.commun_recuperer)) { _, _ -> lancerAdoptionReference(p) }
            .setNegativeButton(s(this, R.string.commun_annuler), null).show()
    }

    /**
     * Recovers the recommended profile in the background; only an error leads to a toast and a
     * redraw here.
     */
    private fun lancerAdoptionReference(p: SyncRegistre.Entree) {
        Actions.toast(this, s(this, R.string.sync_toast_recuperation_en_cours))
        val a = this
        Thread {
            val erreur = runCatching { Sync.adopterReference(a, p.id) }.getOrDefault("sync-inattendu")
            runOnUiThread {
                // Nothing is done on the UI side when the call succeeds.
                if (!a.isDestroyed && erreur != null) {
                    Actions.toast(a, a.msg(erreur))
                    a.render()
                }
            }
        }.start()
    }

    /**
     * Keeps this device's data apart from the account after confirmation; success closes the
     * choice like the other exits.
     */
    private fun confirmerGarderSepare() {
        AlertMolette(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(s(this, R.string.sync_dlg_separe_titre))
            .setMessage(s(this, R.string.sync_dlg_separe_corps))
            .setPositiveButton(s(this, R.string.sync_dlg_separe_oui)) { _, _ ->
                val a = this
                Thread {
                    val erreur = runCatching { Sync.garderSepare(a) }.getOrDefault("sync-inattendu")
                    runOnUiThread {
                        if (a.isDestroyed) return@runOnUiThread
                        // An error keeps the decision page open with a toast.
                        if (erreur == null) a.terminerChoix(emptyList()) else { Actions.toast(a, a.msg(erreur)); a.render() }
                    }
                }.start()
            }
            .setNegativeButton(s(this, R.string.commun_annuler), null).show()
    }

    /** Remet la décision de liaison à plus tard. */
    private fun plusTardLiaison() {
        // Defers the decision: asks `Sync` to cancel the pending link, ignores any failure, then
        // resets the discovery state.
        val a = this
        Thread {
            // The result and any exception are ignored, so the screen always leaves the decision
            // page.
            runCatching { Sync.annulerLiaison(a) }
            runOnUiThread {
                if (a.isDestroyed) return@runOnUiThread
                a.apresConnexion = false; a.decouverte = null; a.erreurDecouverte = null
                // In the first run, deferring is recorded as the "plus-tard" step and the screen
                // closes; otherwise it returns home.
                if (a.premier) { Sync.marquerEtape(a, "plus-tard"); a.terminerPremier() }
                else { a.ecran = Ecran.ACCUEIL; a.render() }
            }
        }.start()
    }

    /** Ancienne copie : récupérer, supprimer ou laisser. */
    private fun dialogueOrphelin(p: Sync.Trouve) {
        // Three buttons: recover, delete or leave. The recover branch repeats the local check used
        // on profile cards.
        AlertMolette(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(s(this, R.string.sync_dlg_orphelin_titre, nomTrouve(p)))
            .setMessage(s(this, R.string.sync_dlg_orphelin_corps))
            .setPositiveButton(s(this, R.string.commun_recuperer)) { _, _ ->
                if (!p.local) confirmerRecuperation(p) else Actions.toast(this, s(this, R.string.sync_toast_deja_ici))
            }
            .setNeutralButton(s(this, R.string.sync_dlg_orphelin_supprimer)) { _, _ -> confirmerNettoyage(p) }
            .setNegativeButton(s(this, R.string.sync_dlg_orphelin_laisser), null)
            .show()
    }

    /** Supprime l'ancienne copie du compte, après confirmation. */
    private fun confirmerNettoyage(p: Sync.Trouve) {
        // Deletes the old copy from the account after confirmation, then searches again so the
        // list reflects the deletion.
        AlertMolette(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(s(this, R.string.sync_dlg_nettoyage_titre, nomTrouve(p)))
            .setMessage(s(this, R.string.sync_dlg_nettoyage_corps))
            .setPositiveButton(s(this, R.string.sync_dlg_nettoyage_oui)) { _, _ ->
                Actions.toast(this, s(this, R.string.sync_toast_suppression))
                val a = this
                Thread {
                    val erreur = runCatching { Sync.nettoyerProfilDrive(a, p.id) }.getOrDefault("sync-inattendu")
                    runOnUiThread {
                        if (!a.isDestroyed) {
                            Actions.toast(a, if (erreur == null) s(a, R.string.sync_toast_copie_supprimee) else a.msg(erreur))
                            // Only success restarts discovery; an error redraws the current list.
                            if (erreur == null) a.chercher() else a.render()
                        }
                    }
                }.start()
            }
            .setNegativeButton(s(this, R.string.commun_annuler), null).show()
    }

    /** Fait de cet appareil la référence du compte, après deux confirmations. */
    private fun confirmerReference() {
        // Children are refused before any dialog, as for the other account-wide actions.
        if (Profils.enfantActif(this)) { Actions.toast(this, s(this, R.string.sync_toast_profil_adulte)); return }
        AlertMolette(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(s(this, R.string.sync_dlg_ref_titre))
            .setMessage(s(this, R.string.sync_dlg_ref_corps, nomAffiche(Profils.actif(this)?.nom ?: ""),
                30, s(this, R.string.commun_retablir)))
            .setPositiveButton(s(this, R.string.commun_continuer)) { _, _ -> derniereConfirmationReference() }
            .setNegativeButton(s(this, R.string.commun_annuler), null).show()
    }

    /**
     * Second dialog; only its positive button starts the reference change.
     */
    private fun derniereConfirmationReference() {
        AlertMolette(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(s(this, R.string.sync_dlg_derniere_titre))
            .setMessage(s(this, R.string.sync_dlg_ref_confirmer))
            .setPositiveButton(s(this, R.string.sync_dlg_ref_oui)) { _, _ -> lancerReference(false) }
            .setNegativeButton(s(this, R.string.commun_annuler), null).show()
    }

    /**
     * Sends this device's state as the account reference, showing "sending" in the status until
     * `Sync` answers.
     */
    internal fun lancerReference(forcer: Boolean) {
        // The status message is set and drawn before the thread starts.
        resultatSynchro = s(this, R.string.sync_etat_envoi_en_cours); render()
        val a = this
        Thread {
            val erreur = runCatching { Sync.faireReference(a, forcer = forcer) }.getOrDefault("sync-inattendu")
            runOnUiThread {
                if (a.isDestroyed) return@runOnUiThread
                // A less complete local state clears the status, redraws, and asks whether to
                // force before retrying with `forcer` set.
                if (erreur == "reference-moins-riche") {
                    a.resultatSynchro = null; a.render(); a.demanderForcer { lancerReference(true) }; return@runOnUiThread
                }
                a.resultatSynchro = if (erreur == null) s(a, R.string.sync_etat_reference_ok) else a.msg(erreur)
                a.render()
            }
        }.start()
    }

    /** Rétablit l'ancien profil remplacé, ou masque la proposition. */
    private fun confirmerRetablirAncien(ancien: Profils.P) {
        // Offers three choices: restore in the background, hide the offer immediately, or cancel.
        AlertMolette(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(s(this, R.string.sync_dlg_ancien_titre, nomAffiche(ancien.nom)))
            .setMessage(s(this, R.string.sync_dlg_ancien_corps))
            .setPositiveButton(s(this, R.string.commun_retablir)) { _, _ ->
                val a = this
                Thread {
                    val ok = runCatching { Sync.retablirAncienProfil(a) }.getOrDefault(false)
                    runOnUiThread {
                        if (a.isDestroyed) return@runOnUiThread
                        Actions.toast(a, s(a, if (ok) R.string.sync_toast_profil_retabli else R.string.sync_toast_retablissement_impossible))
                        a.render()
                    }
                }.start()
            }
            .setNeutralButton(s(this, R.string.sync_dlg_ancien_masquer)) { _, _ ->
                Sync.oublierAncienProfil(this); render()
            }
            .setNegativeButton(s(this, R.string.commun_annuler), null).show()
    }

    /**
     * Formats a time ago; any formatting exception gives null, so callers just omit the line.
     */
    private fun quand(t: Long): String? =
        try { s(this, R.string.sync_trouve_maj, Sync.ilYa(this, t)) } catch (e: Exception) { null }

    /** Confirme la récupération d'un profil trouvé sur le compte. */
    internal fun confirmerRecuperation(p: Sync.Trouve) {
        // `Sync.adopter` runs on the UI thread when the dialog is confirmed; a false result shows
        // a toast.
        val a = this
        AlertMolette(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(s(this, R.string.sync_dlg_recuperer_titre, nomTrouve(p)))
            .setMessage(s(this, R.string.sync_dlg_recuperer_corps))
            .setPositiveButton(s(this, R.string.commun_recuperer)) { _, _ -> if (!Sync.adopter(a, p.id)) Actions.toast(a, s(a, R.string.sync_toast_recuperation_impossible)) }
            .setNegativeButton(s(this, R.string.commun_annuler), null).show()
    }

    /** Valide la connexion, ignore les profils non retenus, puis lance une synchronisation. */
    private fun terminerChoix(ignorer: List<String>) {
        // Ignoring comes before confirming; an empty list skips the call.
        if (ignorer.isNotEmpty()) Sync.ignorerTrouves(this, ignorer)
        // Confirming clears the pending state that `demarrer` checks through `aConfirmer`.
        Sync.confirmer(this)
        apresConnexion = false
        // On TV the YouTube page follows the choice when it can be offered; otherwise home is
        // shown.
        ecran = if (tv && youtubeOffrable() && !YtAccount.connected(this)) Ecran.YOUTUBE else Ecran.ACCUEIL
        // `synchro` is set before drawing so home shows the sync as in progress.
        synchro = true; render()
        val a = this
        Sync.synchroniserMaintenant(this) { r -> a.runOnUiThread {
            if (a.isDestroyed) return@runOnUiThread
            a.synchro = false
            a.resultatSynchro = if (r.ok) s(a, R.string.sync_etat_terminee) else a.msg(r.code)
            // Redraws only home, so an open YouTube page is not replaced by the sync result.
            if (a.ecran == Ecran.ACCUEIL) a.render()
            // When lists changed, a restart is proposed, or held back while the YouTube step is
            // active.
            if (r.listes) a.demanderRedemarrage()
        } }
    }

    // ---------- YouTube ----------

    /** YouTube est proposé s'il est configuré et permis pour ce profil. */
    private fun youtubeOffrable(): Boolean = YtAccount.configured() && YtAccount.permis(this)

    /** Lance l'autorisation YouTube pour ce profil. */
    private fun activerYoutube() {
        // Guard against a second activation while one is running.
        if (ytEnCours) return
        ytEnCours = true
        // Redraws the YouTube page so its button switches to the "activating" label.
        if (ecran == Ecran.YOUTUBE) render()
        // The callback runs whatever the outcome; `ytEnCours` is cleared before the destroyed
        // check so the flag never stays set.
        YtAccount.connect(this) { _ ->
            ytEnCours = false
            // A destroyed activity gets no redraw and no restart prompt.
            if (isDestroyed) return@connect
            // À la fin (connexion, échec ou annulation), retour à l'écran normal et redémarrage en attente éventuel.
            if (ecran == Ecran.YOUTUBE) ecran = Ecran.ACCUEIL
            // Any restart requested during the step is proposed now that the step is over.
            render(); reprendreRedemarrage()
        }
    }

    /** Quitte la page YouTube sans l'activer. */
    private fun sortirDeYoutube() {
        // Leaving the page without activating also releases a pending restart.
        ecran = Ecran.ACCUEIL
        render(); reprendreRedemarrage()
    }

    /** Propose le redémarrage, ou le garde en attente pendant l'étape YouTube. */
    internal fun demanderRedemarrage() {
        // While the YouTube page is shown or an activation runs, the prompt is only recorded, so
        // it does not interrupt the step.
        if (ecran == Ecran.YOUTUBE || ytEnCours) redemarrageEnAttente = true
        else proposerRedemarrage()
    }

    private fun reprendreRedemarrage() {
        // Proposes the held restart once, then clears the flag so later calls do nothing.
        if (redemarrageEnAttente && !ytEnCours && ecran != Ecran.YOUTUBE) {
            redemarrageEnAttente = false; proposerRedemarrage()
        }
    }

    /** Coupe YouTube pour ce profil, après confirmation. */
    private fun confirmerCouperYoutube() {
        // Disconnects YouTube for this profile on confirmation, then redraws so home offers
        // activation again.
        AlertMolette(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(s(this, R.string.sync_dlg_yt_couper_titre))
            .setMessage(s(this, R.string.sync_dlg_yt_couper_corps, pourProfil()))
            .setPositiveButton(s(this, R.string.sync_dlg_yt_couper_oui)) { _, _ ->
                YtAccount.disconnect(this)
                Actions.toast(this, s(this, R.string.sync_toast_yt_coupe))
                render()
            }
            .setNegativeButton(s(this, R.string.commun_annuler), null).show()
    }

    /** Page YouTube : explication, activation, et « Plus tard ». */
    private fun ecranYoutube() {
        // YouTube step page: header, two explanations, the activation button and a "later" link
        // that is ignored while activation runs.
        val racine = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; clipChildren = false; clipToPadding = false
        }
        racine.addView(entete(
            s(this, R.string.sync_yt_activer_titre, pourProfil()), s(this, R.string.sync_yt_etape_phrase), premier
        ), marges(-1, -2, bas = 22.dp()))
        racine.addView(info("play", s(this, R.string.sync_yt_etape_code_titre),
            s(this, R.string.sync_yt_etape_code_corps)), marges(-1, -2, bas = 12.dp()))
        racine.addView(info("lock", s(this, R.string.sync_yt_etape_propre_titre),
            s(this, R.string.sync_yt_etape_propre_corps)), marges(-1, -2, bas = 22.dp()))
        // The label reflects `ytEnCours`; `activerYoutube` itself ignores repeated presses.
        val agir = bouton(s(this, if (ytEnCours) R.string.sync_btn_yt_activation else R.string.sync_btn_yt_activer_profil), true) { activerYoutube() }
        racine.addView(agir, marges(-1, -2))
        // "Later" does nothing during an activation, matching the back button.
        racine.addView(discret(s(this, R.string.commun_plus_tard)) { if (!ytEnCours) sortirDeYoutube() },
            marges(-2, -2, haut = 10.dp()).apply { gravity = Gravity.CENTER_HORIZONTAL })
        poser(racine, agir)
    }

    /** Synchronisation manuelle ; le résultat s'affiche sous l'état. */
    private fun synchroniserMaintenant() {
        // Ignores the request while a sync is already running.
        if (synchro) return
        synchro = true
        resultatSynchro = null
        render()
        val a = this
        Sync.synchroniserMaintenant(this) { r ->
            a.runOnUiThread {
                if (a.isDestroyed) return@runOnUiThread
                a.synchro = false
                // Success shows the number of changed items when there are any. For example,
                // modifies 3 gives the plural form with 3; 0 gives the plain "finished" text.
                a.resultatSynchro = if (r.ok) {
                    if (r.modifies > 0)
                        n(a, R.plurals.sync_etat_terminee_modifies, r.modifies, r.modifies)
                    else s(a, R.string.sync_etat_terminee)
                } else a.msg(r.code)
                // Only home is redrawn; other pages keep their content.
                if (a.ecran == Ecran.ACCUEIL) a.render()
                if (r.listes) a.demanderRedemarrage()
            }
        }
    }

    /** Rétablit les avis, après confirmation. */
    private fun confirmerRetablirAvis() {
        // Children are refused before the dialog.
        if (Profils.enfantActif(this)) { Actions.toast(this, s(this, R.string.sync_toast_profil_adulte)); return }
        val a = this
        AlertMolette(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(s(this, R.string.sync_dlg_avis_titre))
            .setMessage(s(this, R.string.sync_dlg_avis_corps))
            .setPositiveButton(s(this, R.string.commun_retablir)) { _, _ ->
                Thread {
                    // The restore runs off the UI thread; its count drives the toast.
                    val nb = Sync.retablirAvis(a)
                    runOnUiThread {
                        if (a.isDestroyed) return@runOnUiThread
                        Actions.toast(a, if (nb > 0) n(a, R.plurals.sync_toast_avis_retablis, nb, nb)
                        else s(a, R.string.sync_toast_rien_a_retablir))
                        a.render()
                    }
                }.start()
            }
            .setNegativeButton(s(this, R.string.commun_annuler), null).show()
    }

    /**
     * Disconnects this device after confirmation; children are refused first.
     */
    private fun confirmerDeconnexion() {
        if (Profils.enfantActif(this)) { Actions.toast(this, s(this, R.string.sync_toast_profil_adulte)); return }
        val a = this
        AlertMolette(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(s(this, R.string.sync_dlg_deco_titre))
            .setMessage(s(this, R.string.sync_dlg_deco_corps))
            .setPositiveButton(s(this, R.string.sync_dlg_deco_oui)) { _, _ ->
                Thread {
                    // Disconnection runs on the background thread, before the first-run step is
                    // told to resume.
                    Sync.deconnecter(this)
                    // Première installation : l'étape reprend après la déconnexion.
                    if (Parcours.actif(a)) PremierInstallation.etape(a).apresDeconnexion()
                    // Clears the old result so the disconnected home page starts without a stale
                    // message.
                    runOnUiThread { if (!a.isDestroyed) { a.resultatSynchro = null; a.render() } }
                }.start()
            }
            .setNegativeButton(s(this, R.string.commun_annuler), null).show()
    }

    /** Propose de redémarrer l'application pour recharger les listes. */
    private fun proposerRedemarrage() {
        // Restart prompt; "later" just closes the dialog.
        val a = this
        AlertMolette(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(s(this, R.string.sync_dlg_listes_titre))
            .setMessage(s(this, R.string.sync_dlg_listes_corps))
            .setPositiveButton(s(this, R.string.sync_dlg_listes_redemarrer)) { _, _ -> SauvegardeLocale.restartApp(a) }
            .setNegativeButton(s(this, R.string.commun_plus_tard), null).show()
    }

    // ---------- phrase secrète ----------

    private fun champ(indice: String) = EditText(this).apply {
        hint = indice; setSingleLine()
        // Password variation combined with the text class, so the entry is masked.
        inputType = android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD or android.text.InputType.TYPE_CLASS_TEXT
        setTextColor(0xFFE8EAED.toInt()); setHintTextColor(0xFF9AA0A6.toInt()); textSize = 18f
    }

    /**
     * Opens the dialog matching the phrase state: manage an active phrase, enter a required or
     * wrong one, or choose a new one.
     */
    private fun dialoguePhrase(etat: Sync.EtatPhrase) {
        // Any state not listed opens nothing.
        when (etat) {
            Sync.EtatPhrase.ACTIVE -> AlertMolette(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(s(this, R.string.sync_phrase_active_titre))
                .setMessage(s(this, R.string.sync_phrase_dlg_active_corps))
                .setPositiveButton(s(this, R.string.sync_phrase_changer)) { _, _ -> dialogueChoisir(changer = true) }
                .setNeutralButton(s(this, R.string.sync_phrase_retirer)) { _, _ ->
                    travailPhrase(s(this, R.string.sync_phrase_retrait)) { Sync.retirerPhrase(this) }
                }
                .setNegativeButton(s(this, R.string.commun_annuler), null).show()
            // A wrong phrase reopens the same entry dialog as a required one.
            Sync.EtatPhrase.REQUISE, Sync.EtatPhrase.FAUSSE -> dialogueSaisir()
            // No phrase yet leads to choosing one, without the "new phrase" title.
            Sync.EtatPhrase.AUCUNE -> dialogueChoisir(changer = false)
            else -> Unit
        }
    }

    /** Choix d'une phrase : saisie masquée, répétée. */
    private fun dialogueChoisir(changer: Boolean) {
        // The hint states the minimum of 8 characters, the same value checked on validation.
        val chAcc = champ(s(this, R.string.sync_phrase_indice_choisir, 8))
        val chRep = champ(s(this, R.string.sync_phrase_indice_confirmer))
        val boite = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(24.dp(), 8.dp(), 24.dp(), 0)
            addView(chAcc); addView(chRep)
        }
        AlertMolette(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(s(this, if (changer) R.string.sync_phrase_nouvelle_titre else R.string.sync_phrase_choisir_titre))
            .setMessage(s(this, R.string.sync_phrase_choisir_corps))
            .setView(boite)
            .setPositiveButton(s(this, R.string.commun_valider)) { _, _ ->
                val acceptee = chAcc.text.toString()
                val repetee = chRep.text.toString()
                // Length is checked before equality. "abc" typed twice is too short; "abcdefgh"
                // against "abcdefgx" is refused as different.
                when {
                    acceptee.length < 8 -> Actions.toast(this, msg("phrase-courte"))
                    acceptee != repetee -> Actions.toast(this, s(this, R.string.sync_phrase_differentes))
                    else -> travailPhrase(s(this, R.string.sync_phrase_chiffrement)) {
                        Sync.chiffrerPhrase(this, acceptee)
                    }
                }
            }
        .setNegativeButton(s(this, R.string.commun_annuler), null).show()
    }

    /** Saisie de la phrase existante pour la vérifier. */
    private fun dialogueSaisir() {
        // Single masked field; the text is passed as-is to `Sync.verifierPhrase`.
        val ch = champ(s(this, R.string.sync_phrase_indice))
        val boite = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(24.dp(), 8.dp(), 24.dp(), 0)
            addView(ch)
        }
        AlertMolette(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(s(this, R.string.sync_phrase_saisir_titre))
            .setMessage(s(this, R.string.sync_phrase_saisir_corps))
            .setView(boite)
            .setPositiveButton(s(this, R.string.commun_valider)) { _, _ ->
                val essai = ch.text.toString()
                // Verification goes through `travailPhrase`, so success starts a sync like other
                // phrase changes.
                travailPhrase(s(this, R.string.sync_phrase_verification)) { Sync.verifierPhrase(this, essai) }
            }
            .setNegativeButton(s(this, R.string.commun_annuler), null).show()
    }

    /** Exécute un travail sur la phrase hors du fil d'interface ; en cas de succès, synchronise. */
    private fun travailPhrase(attente: String, travail: () -> String?) {
        // Shows the waiting message, runs the task in the background, then reports success or the
        // readable error.
        Actions.toast(this, attente)
        val a = this
        Thread {
            // The task returns null on success or an error code; an exception becomes
            // "sync-inattendu".
            val resultat = runCatching { travail() }.getOrDefault("sync-inattendu")
            runOnUiThread {
                if (a.isDestroyed) return@runOnUiThread
                // A null result shows the shared "done" message.
                Actions.toast(a, resultat?.let { msg(it) } ?: s(a, R.string.sync_phrase_fait))
                // Only a successful change starts a sync; its callback redraws home and may
                // propose a restart.
                if (resultat == null) Sync.synchroniserMaintenant(a) { r ->
                    a.runOnUiThread {
                        if (a.isDestroyed) return@runOnUiThread
                        if (a.ecran == Ecran.ACCUEIL) a.render()
                        if (r.listes) a.demanderRedemarrage()
                    }
                }
                // Redraws home immediately, before the sync ends, so the phrase row reflects its
                // new state.
                if (a.ecran == Ecran.ACCUEIL) a.render()
            }
        }.start()
    }

    /** Fin de l'étape de première installation. */
    private fun terminerPremier() {
        // Any exception from `BootCover.hide` is ignored, so the first-run step always closes.
        try { BootCover.hide(this) } catch (e: Exception) { }
        finish()
    }
}
