package fr.alvonor.montv

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

/**
 * Zap par numero de chaine : les chiffres saisis s'affichent dans un overlay et zappent vers la
 * chaine de ce numero. Les regles de saisie et de resolution sont dans {@link SaisieNumeroRegles} ;
 * l'apercu vient de {@link Numerotation}. L'overlay est ajoute au conteneur fourni. Diagnostic :
 * pseudos de touches uniquement, jamais le caractere imprime.
 */
object Zap {

    /**
     * Every callback runs on the main looper, and the lookup thread in resolve posts its results
     * back here.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var overlay: TextView? = null
    private var act: Activity? = null
    private var go: ((Item) -> Unit)? = null

    /** Etat de la saisie ; l'echeancier reste ici. */
    private val saisie = SaisieNumeroRegles.Saisie()
    /**
     * commit and masquer are single instances, so removeCallbacks can cancel the exact Runnable
     * that was posted.
     */
    private val commit = Runnable { resolve() }
    /**
     * Hides the overlay only if no new entry has started since this was scheduled.
     */
    private val masquer = Runnable { if (!saisie.enCours) overlay?.visibility = View.GONE }

    /**
     * Attache l'overlay au conteneur [root], apres avoir retire l'overlay precedent de son parent.
     */
    fun attach(a: Activity, root: FrameLayout, onFound: (Item) -> Unit) {
        // Pending callbacks from the previous attach are dropped before the state is reset, so a
        // stale commit cannot fire against the new overlay.
        mainHandler.removeCallbacks(commit)
        mainHandler.removeCallbacks(masquer)
        saisie.annuler()
        try {
            (overlay?.parent as? ViewGroup)?.let { p -> overlay?.let { p.removeView(it) } }
        } catch (_: Throwable) { /* best-effort */ }

        act = a
        go = onFound
        val t = TextView(a).apply {
            textSize = 42f
            setTextColor(Color.WHITE)
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            setPadding(Ui.dp(a, 28), Ui.dp(a, 12), Ui.dp(a, 28), Ui.dp(a, 12))
            background = Ui.rounded(a, 0xDD000000.toInt(), 14)
            maxWidth = Ui.dp(a, 560)
            visibility = View.GONE
        }
        overlay = t
        val lp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END).apply {
            topMargin = Ui.dp(a, 40); rightMargin = Ui.dp(a, 40)
        }
        root.addView(t, lp)
    }

    /** Vrai si l'overlay zap est affiche. */
    fun active(): Boolean = overlay?.visibility == View.VISIBLE

    /** Vrai si l'overlay existe et qu'une saisie est en cours. */
    fun saisieEnCours(): Boolean = overlay != null && saisie.enCours

    /**
     * Bascule +/- sur le numero saisi ou, a defaut, sur [current]. Vrai si consomme.
     */
    fun adjust(delta: Int, current: Int?): Boolean {
        if (overlay == null || !active()) return false
        // The typed number takes priority over current. If neither exists, the key is not
        // consumed.
        val base = SaisieNumeroRegles.numero(saisie.chiffres) ?: current ?: return false
        val n = base + delta
        // For example, base 0 with delta -1 is consumed, but nothing is shown or scheduled.
        if (n < 0) return true // borne basse : consomme sans activite
        saisie.remplacer(n, SystemClock.uptimeMillis())
        afficherSaisie()
        mainHandler.removeCallbacks(commit)
        mainHandler.removeCallbacks(masquer)
        // Uses the same 2 s delay as a digit key. masquer is removed so the overlay does not hide
        // while the number is being adjusted.
        mainHandler.postDelayed(commit, 2000L)
        return true
    }

    /** Valide immediatement la saisie en cours. Vrai si une saisie etait consommee. */
    fun valider(): Boolean {
        if (overlay == null || !saisie.enCours) return false
        mainHandler.removeCallbacks(commit)
        resolve()
        return true
    }

    /** Efface la saisie en cours et masque l'overlay, intacts si aucune saisie. Vrai si effacee. */
    fun annuler(): Boolean {
        // saisie.annuler() returns false when there is no entry, and in that case the overlay is
        // left as it is.
        if (overlay == null || !saisie.annuler()) return false
        mainHandler.removeCallbacks(commit)
        mainHandler.removeCallbacks(masquer)
        overlay?.visibility = View.GONE
        return true
    }

    /**
     * Chiffre 0-9 du keycode ou du caractere unicode de l'evenement, ou null.
     */
    fun digitOf(code: Int, ev: KeyEvent? = null): Int? =
        SaisieNumeroRegles.chiffre(code, ev?.unicodeChar ?: 0)

    // --- Journal des touches : lignes diag seules ---
    /** Derniere trace par keycode (touches auto-repetees dedoublonnees sur une fenetre d'1 s). */
    private val touchesVues = HashMap<Int, Long>()
    private var touchesLignes = 0

    /**
     * Trace une touche (pseudo KEYCODE_… + source) dans le journal diagnostic. Observation seule :
     * aucune valeur n'est interceptee ni modifiee.
     *
     * Garde-fous : uniquement une frappe (ACTION_DOWN), jamais les lettres ni quand le focus est
     * dans un champ de saisie. Les touches auto-repetees sont dedoublonnees (une ligne par keycode
     * par seconde) et le journal plafonne a {@link TOUCHES_MAX} lignes.
     */
    @Synchronized
    fun journalTouche(a: Activity, ev: KeyEvent, zap: Boolean) {
        try {
            if (ev.action != KeyEvent.ACTION_DOWN) return
            val code = ev.keyCode
            if (code in KeyEvent.KEYCODE_A..KeyEvent.KEYCODE_Z) return // lettres
            if (a.currentFocus?.onCheckIsTextEditor() == true) return
            // Chiffre imprime, sinon 0 : le caractere imprime brut n'est jamais journalise.
            val uchar = ev.unicodeChar
            // Only the characters '0' to '9' map to their value. Every other character maps to 0,
            // so the raw character is never logged.
            val digit = if (uchar in '0'.code..'9'.code) uchar - '0'.code else 0
            // Seuls les chiffres et les touches sans caractere imprimable sont journalises.
            val numerique = digit > 0 || uchar < 32 || uchar == '0'.code
            if (!numerique) return
            val now = SystemClock.uptimeMillis()
            // Inside the 1000 ms window the stored time is not refreshed, so a held key logs once
            // per second.
            touchesVues[code]?.let { if (now - it < 1000) return } // auto-repetition
            // The count is checked before recording, so after TOUCHES_MAX lines nothing more is
            // logged.
            if (touchesLignes >= TOUCHES_MAX) return
            touchesVues[code] = now
            touchesLignes++

            Log.i("MonTVDiag", "Touche : ${KeyEvent.keyCodeToString(code)} " +
                "code=$code unicode=$digit src=${ev.source} zap=${if (zap) "oui" else "non"} " +
                "ecran=${a.javaClass.simpleName}" +
                (if (touchesLignes >= TOUCHES_MAX) " (plafond de $TOUCHES_MAX lignes atteint)" else ""))
        } catch (_: Throwable) { /* best-effort : jamais d'effet sur la lecture */ }
    }

    /**
     * Prend un chiffre en charge. Vrai si la touche est un chiffre et que l'overlay est attache.
     */
    fun key(code: Int, ev: KeyEvent? = null): Boolean {
        val digit = digitOf(code, ev) ?: return false
        val o = overlay ?: return false
        val a = act
        // False while detached (act null), and then no preview lookup is made.
        val aNumero = a != null && Numerotation.aDesNumeros(a)
        val immediat = { ch: String -> a?.let { Numerotation.prolongeable(it, ch) } != false }
        val entier = saisie.chiffre(digit, SystemClock.uptimeMillis(), aNumero, immediat)
        afficherSaisie()
        o.visibility = View.VISIBLE
        mainHandler.removeCallbacks(commit)
        mainHandler.removeCallbacks(masquer)
        // Both branches replace any pending commit. A complete number is posted rather than
        // resolved inline, so this key handler returns first.
        if (entier) mainHandler.post(commit) // saisie complete : validation immediate
        else mainHandler.postDelayed(commit, 2000L)
        return true
    }

    /**
     * Affiche les chiffres saisis, avec en dessous l'apercu de la chaine correspondante en plus petit.
     */
    private fun afficherSaisie() {
        val a = act
        overlay?.text = texte(saisie.chiffres, SaisieNumeroRegles.numero(saisie.chiffres)?.let {
            // A failing preview lookup just drops the second line.
            try { if (a != null) Numerotation.apercu(a, it) else null } catch (_: Throwable) { null }
        })
    }

    private fun texte(haut: String, bas: String?): CharSequence {
        if (bas.isNullOrEmpty()) return haut
        val s = SpannableStringBuilder(haut).append('\n')
        val debut = s.length
        s.append(bas)
        // The preview line is drawn at half the size of the digits.
        s.setSpan(RelativeSizeSpan(0.5f), debut, s.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return s
    }

    /** Mot d'etat en une ligne, tout en petits caracteres. */
    private fun message(t: String): CharSequence =
        SpannableString(t).apply { setSpan(RelativeSizeSpan(0.6f), 0, length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }

    private fun resolve() {
        // valider() ends the entry. Null means nothing usable was typed, and then the overlay is
        // hidden.
        val n = saisie.valider()
        val a = act
        if (n == null || a == null) { overlay?.visibility = View.GONE; return }
        overlay?.text = texte(n.toString(), "\u2026")
        // The channel lookup runs off the main thread, and every view change is posted back to
        // mainHandler.
        Thread {
            val t0 = SystemClock.uptimeMillis()
            var ch: Item? = null
            try { ch = Channels.findByNumber(a, n) } catch (_: Exception) { }
            // Blocking is checked only for a channel that was found. The reserved-number check
            // applies only when no channel was found.
            val bloque = ch != null && try { Blocage.item(ch) } catch (_: Exception) { false }
            val reserve = ch == null && try {
                Numerotation.numeroReserveBloque(a, n)
            } catch (_: Exception) { false }
            val issue = SaisieNumeroRegles.issue(ch != null, bloque, reserve)
            Log.i("MonTVDiag", "Zap : num\u00e9ro $n r\u00e9solu en ${SystemClock.uptimeMillis() - t0} ms" +
                " (${when (issue) { 1 -> "trouv\u00e9e"; 2 -> "bloqu\u00e9e"; else -> "introuvable" }})")
            val trouve = ch
            mainHandler.post {
                // Results that arrive after a detach, or after an attach to another activity, are
                // discarded.
                if (act !== a) return@post // activite changee ou detachee : rien a toucher
                // If the user started a new number during the lookup, the overlay is left showing
                // that entry. Navigation and refusal still happen.
                val enCours = saisie.enCours
                if (issue == 1) {
                    if (!enCours && trouve != null) {
                        overlay?.text = texte(n.toString(), trouve.title)
                        mainHandler.removeCallbacks(masquer)
                        // The channel title stays visible for 1.2 s, then masquer hides it.
                        mainHandler.postDelayed(masquer, 1200L)
                    }
                    trouve?.let { go?.invoke(it) }
                } else if (issue == 2) {
                    if (!enCours) overlay?.visibility = View.GONE
                    Blocage.refuser(a)
                } else if (!enCours) {
                    overlay?.text = message(s(a, R.string.zap_aucune_chaine, n))
                    mainHandler.removeCallbacks(masquer)
                    // The not-found message stays for 1.8 s.
                    mainHandler.postDelayed(masquer, 1800L)
                }
            }
        }.start()
    }

    /** Vrai si l'overlay zap appartient a cette activite. */
    fun estSur(a: Activity): Boolean = act === a

    fun detach(a: Activity) {
        // Seul le proprietaire courant remet l'etat a plat, pour ne pas ecraser une nouvelle attache.
        if (act !== a) return
        // Clears every pending commit, masquer and queued lookup result. A result posted later is
        // ignored by the act check in resolve.
        mainHandler.removeCallbacksAndMessages(null)
        overlay = null; go = null; act = null
        saisie.annuler()
    }

    /** Sans effet. */
    fun detach() {}

    /**
     * Caps the key-diagnostic lines logged for the life of the process.
     */
    private const val TOUCHES_MAX = 200
}
