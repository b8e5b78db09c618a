/*
 * Constants shared by the lock screen: the labels of the keypad's erase and OK keys, and the
 * screen's colours as signed ARGB ints.
 */
package fr.alvonor.montv

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/** Touche « effacer » (⌫). */
private const val TOUCHE_EFFACER = "\u232b"

/** Bouton OK. */
private const val TOUCHE_OK = "OK"

// Couleurs de l'écran du verrou (ARGB).
private const val V_ACCENT = -14494738
private const val V_BG_BOTTOM = -15855337
private const val V_BG_TOP = -15328476
private const val V_CARD = -14210253
private const val V_DANGER = -495247
private const val V_DARK = -15000546
private const val V_FOCUS = -920588
private const val V_MUTED = -6643546
private const val V_ON_ACCENT = -16375254
private const val V_TEXT = -1512723

class VerrouActivity : LbcActivity() {

    private enum class Etape { ANCIEN, NOUVEAU, CONFIRMER }

    private val mode by lazy { intent.getStringExtra("mode") ?: "verifier" }
    private val porte by lazy { intent.getBooleanExtra("porte", false) }
    /**
     * The "profil" extra is read only in "verifier" mode. Creating, changing or removing a code
     * always targets the active profile.
     */
    private val cible: String by lazy {
        (if (mode == "verifier") intent.getStringExtra("profil") else null)
            ?: Profils.actifId(this)
    }
    private val nomCible: String by lazy {
        // An empty name when the profile id is not found makes titre use the unnamed title.
        Profils.liste(this).firstOrNull { it.id == cible }?.nom ?: ""
    }
    // Mode telecommande, sauf si l'appelant impose le clavier tactile.
    private val tv by lazy {
        Device.isTv(this) && !intent.getBooleanExtra("tactile", false)
    }

    private val principal = Handler(Looper.getMainLooper())
    private var etape = Etape.ANCIEN
    private var saisie = StringBuilder()
    private var premier = ""
    // Saisie en cours de traitement : les touches sont ignorees.
    private var occupe = false
    private var dernierControle = 0L
    private var preuve: JetonAnnulation? = null
    // Mention imposee a la place de la phrase par defaut (erreur ou blocage).
    private var message: String? = null
    private var messageBlocage = false

    // Widgets retenus pour une mise a jour locale, sans reconstruire l'interface a
    // chaque touche.
    private lateinit var texte: TextView
    private lateinit var info: TextView
    private lateinit var points: TextView

    // Validation automatique une fois les 6 chiffres saisis.
    private val controle = Runnable { if (!isDestroyed && saisie.length == 6) valider() }
    // Rafraichit le compte a rebours chaque seconde tant que le blocage dure.
    private val tic = object : Runnable {
        override fun run() {
            majBlocage()
            // The tick reposts itself only while a wait remains, so the chain stops when the block
            // ends. onPause removes it and onResume starts it again.
            if (Verrou.restantMs(this@VerrouActivity, cible) > 0) principal.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // "creer" skips the current-code step. "changer", "retirer" and "verifier" start by asking
        // for the existing code.
        etape = if (mode == "creer") Etape.NOUVEAU else Etape.ANCIEN
        construire()
        majBlocage()
    }

    override fun onResume() {
        super.onResume()
        // Porte de session : si le verrou n'est plus requis, on accorde directement.
        if (mode == "verifier" && porte && !Verrou.requis(this)) {
            setResult(RESULT_OK); finish(); return
        }
        principal.post(tic)
    }

    override fun onPause() {
        // Stops the countdown while the screen is not visible.
        principal.removeCallbacks(tic)
        super.onPause()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Porte de session : Back renvoie l'application en arriere-plan au lieu de
        // contourner le code.
        if (mode == "verifier" && porte) { moveTaskToBack(true); return }
        // Rien ne bouge pendant un controle en cours.
        if (occupe) return
        setResult(RESULT_CANCELED); finish()
    }

    private fun forme(couleur: Int, r: Int) = Ui.rounded(this, couleur, r, 0, 0)
    private fun dp(v: Int) = Ui.dp(this, v)

    private fun titre(): String = when {
        mode == "verifier" -> if (nomCible.isEmpty()) s(this, R.string.verrou_titre_profil)
            else s(this, R.string.verrou_titre_profil_nomme, Profils.nomAffiche(this, nomCible))
        etape == Etape.ANCIEN -> s(this, R.string.verrou_titre_actuel)
        etape == Etape.NOUVEAU -> s(this, R.string.verrou_titre_nouveau)
        else -> s(this, R.string.verrou_titre_confirmer)
    }

    // Vrai si un compte de synchronisation est relie ; toute erreur vaut non.
    private fun compteRelie(): Boolean = runCatching { Sync.connecte(this) }.getOrDefault(false)

    private fun phrase(): String = message ?: when {
        mode == "verifier" -> s(this, R.string.verrou_phrase_verifier, 6)
        etape == Etape.ANCIEN -> s(this, R.string.verrou_phrase_actuel)
        etape == Etape.NOUVEAU ->
            s(this, if (compteRelie()) R.string.verrou_phrase_nouveau_relie else R.string.verrou_phrase_nouveau_local, 6)
        else -> s(this, R.string.verrou_phrase_confirmer)
    }

    private fun construire() {
        val accent = 0xFFE8EAED.toInt()
        val muet = 0xFF9AA0A6.toInt()

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            // Les anneaux de focus debordent du bloc.
            clipChildren = false
            clipToPadding = false
        }

        texte = TextView(this).apply {
            text = titre()
            textSize = 26f; setTextColor(accent); typeface = Typeface.create("sans-serif-light", 0)
            gravity = Gravity.CENTER_HORIZONTAL
        }.also { root.addView(it, lp(-1, -2, bottom = dp(if (tv) 4 else 8))) }

        info = TextView(this).apply {
            text = phrase()
            textSize = 15f; setTextColor(muet); gravity = Gravity.CENTER_HORIZONTAL; setLineSpacing(0f, 1.1f)
            // Hauteur reservee : la mention d'erreur ne decale pas la disposition.
            minLines = if (mode == "verifier" || tv) 2 else 3
        }.also { root.addView(it, lp(-1, -2, bottom = dp(if (tv) 8 else 18))) }

        points = TextView(this).apply {
            textSize = 34f; setTextColor(0xFF22D3EE.toInt())
            gravity = Gravity.CENTER_HORIZONTAL; letterSpacing = 0.35f
            typeface = Typeface.DEFAULT_BOLD
        }.also { root.addView(it, lp(-1, -2, bottom = dp(if (tv) 6 else 16))) }

        val pave = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            clipChildren = false
        }
        val lignes = listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("\u232B", "0", "OK"))
        var premierTouche: TextView? = null
        lignes.forEach { ligne ->
            val rangee = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_HORIZONTAL
                clipChildren = false
            }
            ligne.forEach { t ->
                val b = touche(t)
                // Touches plus larges et plus basses en mode telecommande.
                rangee.addView(b, lp(dp(if (tv) 86 else 78), dp(if (tv) 50 else 62), top = dp(if (tv) 3 else 5), bottom = dp(if (tv) 3 else 5), left = dp(5), right = dp(5)))
                // Initial focus goes to "5", the centre of the pad, so the remote reaches any key
                // in one or two moves.
                if (t == "5") premierTouche = b
            }
            pave.addView(rangee)
        }
        root.addView(pave, lp(-2, -2, bottom = dp(if (tv) 2 else 10)))

        // En controle, un code oublie peut etre recupere ; ailleurs, seul Annuler est propose.
        if (mode == "verifier") {
            root.addView(petit(s(this, R.string.verrou_oublie)) { codeOublie() }, lp(-2, -2, top = dp(6)).apply { gravity = Gravity.CENTER_HORIZONTAL })
            // Porte de session : pas d'annulation, on propose de choisir un autre profil.
            if (porte) {
                root.addView(petit(s(this, R.string.verrou_autre_profil)) {
                    startActivity(Intent(this, ProfilsActivity::class.java).putExtra("mode", "choix"))
                }, lp(-2, -2, top = dp(2)).apply { gravity = Gravity.CENTER_HORIZONTAL })
            } else {
                // Cancel is ignored while a check or save is running.
                root.addView(petit(s(this, R.string.commun_annuler)) { if (!occupe) { setResult(RESULT_CANCELED); finish() } }, lp(-2, -2, top = dp(2)).apply { gravity = Gravity.CENTER_HORIZONTAL })
            }
        } else {
            root.addView(petit(s(this, R.string.commun_annuler)) { if (!occupe) { setResult(RESULT_CANCELED); finish() } }, lp(-2, -2, top = dp(6)).apply { gravity = Gravity.CENTER_HORIZONTAL })
        }

        // Largeur fixe centree en mode telecommande, pleine largeur sinon.
        val page = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), if (tv) dp(12) else dp(40), dp(20), if (tv) dp(12) else dp(28))
            addView(root, LinearLayout.LayoutParams(-1, -2))
        }
        val cadre = FrameLayout(this).apply {
            clipChildren = false; clipToPadding = false
            addView(page, FrameLayout.LayoutParams(if (tv) dp(560) else -1, -2, Gravity.CENTER_HORIZONTAL))
        }
        val fond = ScrollView(this).apply {
            background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0xFF161B24.toInt(), 0xFF0E1117.toInt()))
            isFillViewport = true; isVerticalScrollBarEnabled = false
            addView(cadre, ViewGroup.LayoutParams(-1, -2))
        }
        setContentView(fond)
        majPoints()
        // Focus is requested after layout. Before it, the view cannot take focus yet.
        premierTouche?.post { premierTouche?.requestFocus() }
    }

    private fun lp(w: Int, h: Int, top: Int = 0, bottom: Int = 0, left: Int = 0, right: Int = 0) = LinearLayout.LayoutParams(w, h).apply { setMargins(left, top, right, bottom) }

    private fun touche(t: String): TextView {
        val accent = 0xFFE8EAED.toInt()
        return TextView(this).apply {
            text = if (t == "OK") s(this@VerrouActivity, R.string.commun_ok) else t
            textSize = 24f; typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER
            setTextColor(if (t == "OK") 0xFF06222A.toInt() else accent)
            isFocusable = true; isClickable = true
            val fondRepos = when (t) { "OK" -> 0xFF22D3EE.toInt(); else -> 0xFF272B33.toInt() }
            background = StateListDrawable().apply {
                addState(intArrayOf(android.R.attr.state_focused),
                    Ui.avecAnneau(this@VerrouActivity, forme(0xFFF1F3F4.toInt(), 20), 20, false, fondRepos))
                addState(intArrayOf(android.R.attr.state_pressed), forme(0xFF343A44.toInt(), 20))
                addState(intArrayOf(), forme(fondRepos, 20))
            }
            contentDescription = when (t) {
                "\u232B" -> s(this@VerrouActivity, R.string.verrou_cd_effacer)
                "OK" -> s(this@VerrouActivity, R.string.commun_valider)
                else -> t
            }
            setOnFocusChangeListener { v, hasFocus ->
                setTextColor(if (hasFocus) 0xFF1B1C1E.toInt() else if (t == "OK") 0xFF06222A.toInt() else accent)
                Ui.focusFx(v, hasFocus)
            }
            setOnClickListener { appui(t) }
        }
    }

    private fun petit(label: String, action: () -> Unit): TextView {
        val muet = 0xFF9AA0A6.toInt()
        return TextView(this).apply {
            text = label; textSize = 15f; gravity = Gravity.CENTER
            setTextColor(muet); minimumHeight = dp(if (tv) 40 else 48); setPadding(dp(18), 0, dp(18), 0)
            isFocusable = true; isClickable = true
            background = StateListDrawable().apply {
                addState(intArrayOf(android.R.attr.state_focused),
                    Ui.avecAnneau(this@VerrouActivity, forme(0xFFF1F3F4.toInt(), 22), 22))
                addState(intArrayOf(), forme(0x00000000, 22))
            }
            setOnFocusChangeListener { _, h -> setTextColor(if (h) 0xFF1B1C1E.toInt() else muet) }
            setOnClickListener { action() }
        }
    }

    // Clavier materiel en secours de la dalle tactile ; chiffres haut + pave num.
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9) {
            // KEYCODE_0 to KEYCODE_9 are consecutive, so KEYCODE_7 minus KEYCODE_0 gives "7". The
            // numpad range works the same way.
            appui((keyCode - KeyEvent.KEYCODE_0).toString()); return true
        }
        if (keyCode in KeyEvent.KEYCODE_NUMPAD_0..KeyEvent.KEYCODE_NUMPAD_9) {
            appui((keyCode - KeyEvent.KEYCODE_NUMPAD_0).toString()); return true
        }
        if (keyCode == KeyEvent.KEYCODE_DEL) { appui("\u232B"); return true }
        return super.onKeyDown(keyCode, event)
    }

    // Rafraichit seulement les points, la mention et le titre : aucun re-layout.
    private fun majPoints() {
        val n = saisie.length
        // One filled dot per typed digit out of six. Two digits give "● ● ● ○ ○ ○" minus one
        // filled, that is "● ● ○ ○ ○ ○".
        points.text = (0 until 6).joinToString(" ") { i -> if (i < n) "\u25CF" else "\u25CB" }
        info.text = phrase()
        texte.text = titre()
    }

    // Reflete un blocage en cours dans la mention.
    private fun majBlocage() {
        // tic or a key can call this before construire has set info; touching the lateinit then
        // would throw.
        if (!::info.isInitialized) return
        // Le compte a rebours ne concerne que la saisie du code actuel.
        if (mode != "verifier" && etape != Etape.ANCIEN) return
        val rest = Verrou.restantMs(this, cible)
        if (rest > 0) {
            message = s(this, R.string.verrou_trop_erreurs, duree(rest))
            messageBlocage = true
            info.text = message
            info.setTextColor(0xFFF87171.toInt())
        } else if (messageBlocage) {
            message = null; messageBlocage = false
            info.setTextColor(0xFF9AA0A6.toInt()); majPoints()
        }
    }

    // Duree lisible du blocage restant ("45 s", "2 min 5 s").
    private fun duree(ms: Long): String {
        // Rounds up, so a wait is never shown as 0 s. 1 ms gives "1 s", 125 000 ms gives "2 min 5
        // s", and 60 000 ms gives "1 min 0 s".
        val s = (ms + 999) / 1000
        return if (s >= 60) "${s / 60} min ${s % 60} s" else "$s s"
    }

    private fun appui(t: String) {
        if (occupe) return
        // While blocked, every key, including backspace and OK, only refreshes the countdown. This
        // applies only where the current code is being entered.
        if (Verrou.restantMs(this, cible) > 0 && (mode == "verifier" || etape == Etape.ANCIEN)) {
            majBlocage(); return
        }
        when (t) {
            "\u232B" -> if (saisie.isNotEmpty()) saisie.deleteCharAt(saisie.length - 1)
            "OK" -> {
                // Cancels the pending automatic check so valider runs only once for this entry.
                if (saisie.length == 6) { principal.removeCallbacks(controle); valider(); return }
                // Un OK tape juste apres un controle, saisie vide, est ignore.
                if (saisie.isEmpty() && System.currentTimeMillis() - dernierControle < 800L) return
                message = s(this, R.string.verrou_il_faut_n_chiffres, 6)
                messageBlocage = false
            }
            else -> {
                // A seventh digit is dropped. Typing over the limit never changes the code.
                if (saisie.length < 6) saisie.append(t)
                message = null; messageBlocage = false; info.setTextColor(0xFF9AA0A6.toInt())
                // 6 chiffres : le controle part tout seul apres un court instant,
                // pour que le dernier point s'affiche.
                if (saisie.length == 6) {
                    // occupe blocks every key and cancel during the 120 ms before the check.
                    // valider clears it.
                    majPoints(); occupe = true
                    principal.removeCallbacks(controle)
                    principal.postDelayed(controle, 120)
                    return
                }
            }
        }
        if (message != null) info.setTextColor(0xFFF87171.toInt())
        majPoints()
    }

    private fun erreur(m: String) {
        message = m; messageBlocage = false; info.setTextColor(0xFFF87171.toInt())
        saisie = StringBuilder(); majPoints()
    }

    private fun valider() {
        // valider can also be reached straight from OK, so occupe is cleared here and not only in
        // controle.
        occupe = false
        dernierControle = System.currentTimeMillis()
        val code = saisie.toString()
        when (etape) {
            Etape.ANCIEN -> {
                when (val issue = Verrou.essayer(this, cible, code)) {
                    is VerrouCode.Issue.Bon -> { if (mode == "retirer") {
                        // If removal is refused, the activity still closes, but the caller gets
                        // RESULT_CANCELED with a different message.
                        val retire = Verrou.retirer(this, cible)
                        val msg = if (retire) {
                            setResult(RESULT_OK)
                            s(this, R.string.verrou_toast_retire)
                        } else {
                            setResult(RESULT_CANCELED)
                            s(this, R.string.verrou_toast_retrait_ouvert)
                        }
                        Actions.toast(this, msg)
                        finish()
                    } else if (mode == "verifier") {
                        // L'autorisation ne vaut que pour ce profil.
                        Verrou.autoriserProfil(this, cible)
                        setResult(RESULT_OK)
                        finish()
                    } else {
                            etape = Etape.NOUVEAU; saisie = StringBuilder(); message = null
                            messageBlocage = false; info.setTextColor(0xFF9AA0A6.toInt()); majPoints()
                    } }
                    is VerrouCode.Issue.Bloque -> {
                        // L'echeance vient d'etre armee : remet la saisie a zero et bascule
                        // en compte a rebours.
                        saisie = StringBuilder(); majBlocage(); majPoints()
                        principal.removeCallbacks(tic); principal.post(tic)
                    }
                    is VerrouCode.Issue.Faux -> {
                        val rest = Verrou.restantMs(this, cible)
                        erreur(if (rest > 0) s(this, R.string.verrou_code_faux_attente, duree(rest)) else s(this, R.string.verrou_code_faux))
                        // A wrong code may have armed a wait, so the tick is restarted to count it
                        // down.
                        principal.post(tic)
                    }
                    else -> { setResult(RESULT_OK); finish() }
                }
            }
            Etape.NOUVEAU -> {
                premier = code; saisie = StringBuilder(); etape = Etape.CONFIRMER
                message = null; messageBlocage = false; info.setTextColor(0xFF9AA0A6.toInt()); majPoints()
            }
            Etape.CONFIRMER -> {
                // L'enregistrement tourne sur un thread de fond ; le resultat repasse
                // par le thread principal.
                if (code != premier) {
                    // On a mismatch, both the new code and its confirmation must be typed again.
                    premier = ""; etape = Etape.NOUVEAU; erreur(s(this, R.string.verrou_codes_differents)); return
                }
                // The thread uses the application context and a copied profile id, not the
                // activity.
                val appli = applicationContext
                val profil = cible
                occupe = true
                Thread {
                    val ok = try {
                        if (mode == "changer") Verrou.changer(appli, profil, code)
                        else Verrou.definir(appli, profil, code)
                    } catch (_: Exception) { false }
                    // Refus a la creation : on distingue un profil deja protege d'un code refuse.
                    val dejaProtege = if (!ok && mode == "creer") runCatching { Verrou.protege(appli, profil) }.getOrDefault(false) else false
                    principal.post {
                        // A result that arrives after the activity is finishing or destroyed is
                        // dropped.
                        if (isFinishing || isDestroyed) return@post
                        occupe = false
                        if (ok) {
                            Verrou.deverrouiller(this)
                            setResult(RESULT_OK); Actions.toast(this, s(this, R.string.verrou_toast_enregistre)); finish()
                        } else {
                            erreur(
                                when {
                                    // An already protected profile takes precedence over an
                                    // invalid code. Anything else gets the generic failure.
                                    dejaProtege -> s(this, R.string.verrou_err_deja_code)
                                    !CodeProfil.valide(code) -> s(this, R.string.verrou_err_refuse, 6)
                                    else -> s(this, R.string.verrou_err_impossible)
                                }
                            )
                        }
                    }
                }.start()
            }
        }
    }

    private fun adresseSure(adresse: String): String {
        val u = runCatching { Uri.parse(adresse) }.getOrNull()
        val h = u?.host?.lowercase()
        return if (u?.scheme == "https" && (h == "google.com" || h?.endsWith(".google.com") == true)
        ) adresse else "https://www.google.com/device"
    }

    private fun codeOublie() {
        val avertissement = s(this, if (Sync.modeLocal(this)) R.string.verrou_oublie_sans_local else R.string.verrou_oublie_sans_drive)
        // Without sync, or when this profile cannot be recovered, only a warning is shown. Its
        // wording depends on local mode.
        if (!Sync.disponible() || !Verrou.recuperable(this, cible)) {
            AlertMolette(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(s(this, R.string.verrou_oublie_titre))
                .setMessage(avertissement)
                .setPositiveButton(s(this, R.string.verrou_compris), null)
                .show()
            return
        }
        AlertMolette(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(s(this, R.string.verrou_oublie))
            .setMessage(s(this, R.string.verrou_oublie_corps))
            .setPositiveButton(s(this, R.string.verrou_prouver)) { _, _ -> lancerPreuve() }
            .setNegativeButton(s(this, R.string.commun_annuler), null)
            .show()
    }

    private fun lancerPreuve() {
        // Only one proof runs at a time. A previous one is cancelled before the new token replaces
        // it.
        preuve?.annuler()
        val jeton = JetonAnnulation().also { preuve = it }
        val id = cible
        // The dialog cannot be dismissed by Back or a tap outside, so Cancel is the only way to
        // stop it, and Cancel also cancels the token.
        val dialogue = AlertMolette(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(s(this, R.string.verrou_oublie_titre))
            .setMessage(s(this, R.string.verrou_demande_code))
            .setCancelable(false)
            .setNegativeButton(s(this, R.string.commun_annuler)) { _, _ -> jeton.annuler() }
            .create()
        dialogue.show()
        Thread {
            val probleme = try {
                val initie = Sync.demanderCode(applicationContext, jeton)
                // If cancelled while the code was being requested, the thread ends without
                // touching the UI.
                if (jeton.annulee()) return@Thread
                runOnUiThread {
                    if (!isDestroyed && !jeton.annulee()) {
                        dialogue.setMessage(s(this, R.string.verrou_attente_google, adresseSure(initie.adresse).removePrefix("https://"), initie.codeUtilisateur))
                    }
                }
                // This value becomes probleme. null means success; otherwise it is an error code
                // passed to Sync.messageTexte.
                Sync.prouverProprietaire(applicationContext, id, initie, jeton)
            } catch (e: SyncErreur) {
                // A cancellation maps to "annule" and is dropped silently below. Every other
                // failure shows a dialog.
                if (e.genre == Genre.ANNULE) "annule" else e.code
            } catch (_: Throwable) {
                "sync-inattendu"
            }
            runOnUiThread {
                // Dismissing can fail if the window is already gone, and that failure is ignored.
                runCatching { dialogue.dismiss() }
                if (isDestroyed || jeton.annulee() || probleme == "annule") return@runOnUiThread
                if (probleme == null) {
                    Actions.toast(this, s(this, R.string.verrou_toast_retire))
                    setResult(RESULT_OK); finish()
                } else {
                    AlertMolette(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                        .setTitle(s(this, R.string.verrou_oublie_titre))
                        .setMessage(Sync.messageTexte(this, probleme))
                        .setPositiveButton(s(this, R.string.verrou_compris), null)
                        .show()
                }
            }
        }.start()
    }

    /**
     * Cancels any proof still running, so its thread stops reporting to this activity.
     */
    override fun onDestroy() { preuve?.annuler(); super.onDestroy() }

    override fun retourArriereEstRetour(): Boolean = false

}
