/*
 * Shows a help code that can be read aloud, a QR code with the same link, and a live countdown,
 * all built in code with no layout file. It registers a listener on AideWeb, then either shows a
 * code already in progress or asks AideWeb for a new one. Each AideWeb.Vue pushed to afficher
 * decides which block, text and button is visible. A task posted every second redraws the
 * countdown and turns a code that runs out into the expired display. onDestroy stops that task,
 * removes the listener and, only when the screen is really closing, tells AideWeb through
 * fermerEcran.
 */
package fr.alvonor.montv

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import fr.alvonor.montv.AideWebRegles.ErreurCode

/**
 * Écran d'aide en mode récepteur.
 *
 * Ce qu'il montre : le code d'assistance (lisible à la dictée), le même
 * lien en QR, l'état, et les boutons Annuler / Générer un nouveau code.
 * Le compte à rebours suit l'expiration du code.
 */
class RecevoirAideActivity : LbcActivity() {

    /**
     * Bound to the main looper, so tic runs on the UI thread where the views can be changed.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The last state shown. majCompte counts down only while this is CODE, so ticks do nothing
     * until a CODE view arrives.
     */
    private var etat: AideWeb.Etat = AideWeb.Etat.CREATION

    private lateinit var blocCode: LinearLayout
    private lateinit var codeVue: TextView
    private lateinit var compte: TextView
    private lateinit var qr: QrView
    private lateinit var message: TextView
    private lateinit var action: Button
    private lateinit var annuler: Button

    /**
     * One fixed lambda instance, so onDestroy can check by identity (===) whether AideWeb still
     * holds this screen's listener.
     */
    private val ecoute: (AideWeb.Vue) -> Unit = { v -> afficher(v) }

    /**
     * Posts itself again after each run. Only removeCallbacksAndMessages in onDestroy stops the
     * loop.
     */
    private val tic = object : Runnable {
        override fun run() {
            majCompte()
            handler.postDelayed(this, 1000)
        }
    }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // Cet écran montre un code de connexion : pas dans les aperçus
        // d'applis récentes.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        val d = resources.displayMetrics.density
        // If TV detection throws, the screen uses the larger TV sizes and margins.
        val tv = try { Device.isTv(this) } catch (e: Exception) { true }

        // Converts dp to pixels and drops the fraction. For example, density 2.0 with 56 dp gives
        // 112 px, and density 1.5 with 14 dp gives 21 px.
        fun px(f: Float, i: Int): Int = (i * f).toInt()

        val racine = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(px(d, if (tv) 56 else 20), px(d, 24), px(d, if (tv) 56 else 20), px(d, 24))
            setBackgroundColor(0xFF101418.toInt())
        }
        fun titre(t: String, taille: Float) = TextView(this).apply {
            text = t; textSize = taille; setTextColor(0xFFFFFFFF.toInt())
        }

        racine.addView(titre(getString(R.string.aideweb_titre), if (tv) 28f else 24f))

        // Groups the intro, address, code, countdown and QR, so afficher can hide all of them with
        // a single visibility change.
        blocCode = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }.also { b ->
            TextView(this).apply {
                text = getString(R.string.aideweb_intro)
                textSize = if (tv) 19f else 17f; setTextColor(0xFFDDDDDD.toInt())
                setPadding(0, px(d, 14), 0, 0)
            }.also { b.addView(it) }
            TextView(this).apply {
                text = "assistance.example/montv/remote-control"
                textSize = if (tv) 21f else 18f; setTextColor(0xFFB3E5FC.toInt())
                typeface = Typeface.DEFAULT_BOLD
                setPadding(0, px(d, 4), 0, px(d, 10))
            }.also { b.addView(it) }
            codeVue = TextView(this).apply {
                textSize = if (tv) 64f else 44f; setTextColor(0xFFFFFFFF.toInt())
                typeface = Typeface.MONOSPACE; gravity = Gravity.CENTER_HORIZONTAL
                setPadding(0, px(d, 6), 0, px(d, 6))
            }.also { b.addView(it, LinearLayout.LayoutParams(-1, -2)) }
            compte = TextView(this).apply {
                textSize = if (tv) 18f else 16f; setTextColor(0xFFFFD27A.toInt())
                gravity = Gravity.CENTER_HORIZONTAL
            }.also { b.addView(it, LinearLayout.LayoutParams(-1, -2)) }
            TextView(this).apply {
                text = getString(R.string.aideweb_scanner); textSize = 15f
                setTextColor(0xFFAAAAAA.toInt()); setPadding(0, px(d, 12), 0, px(d, 6))
            }.also { b.addView(it) }
            qr = QrView(this).apply { contentDescription = getString(R.string.aideweb_qr_desc) }
            b.addView(qr, LinearLayout.LayoutParams(px(d, if (tv) 180 else 160), px(d, if (tv) 180 else 160)))
        }
        racine.addView(blocCode)

        // Avertissement permanent.
        TextView(this).apply {
            text = getString(R.string.aideweb_avertissement)
            textSize = if (tv) 18f else 16f
            setTextColor(0xFFFFB74D.toInt()); typeface = Typeface.DEFAULT_BOLD
            setPadding(px(d, 14), px(d, 10), px(d, 14), px(d, 10))
            setBackgroundColor(0xFF2A1F12.toInt())
        }.also { racine.addView(it, LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(d, 14) }) }

        TextView(this).apply {
            text = getString(R.string.aideweb_revenir); textSize = 15f
            setTextColor(0xFFAAAAAA.toInt()); setPadding(0, px(d, 8), 0, 0)
        }.also { racine.addView(it) }

        message = TextView(this).apply {
            textSize = if (tv) 18f else 16f; setTextColor(0xFFFFFFFF.toInt())
            setPadding(0, px(d, 12), 0, 0)
        }.also { racine.addView(it) }

        val boutons = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.END
            setPadding(0, px(d, 16), 0, 0)
        }
        action = Button(this).apply {
            text = getString(R.string.aideweb_nouveau)
            // Stays hidden until afficher shows it as "new code" or "retry". Both labels lead to
            // the same demanderCode call.
            visibility = View.GONE
            setOnClickListener { AideWeb.demanderCode(this@RecevoirAideActivity) }
        }
        annuler = Button(this).apply {
            text = getString(R.string.aideweb_annuler)
            // Only closes the screen. Because isFinishing is then true, onDestroy also calls
            // fermerEcran.
            setOnClickListener { finish() }
        }
        boutons.addView(action); boutons.addView(annuler)
        racine.addView(boutons)

        val scroll = ScrollView(this).apply { isFillViewport = true; setBackgroundColor(0xFF101418.toInt()) }
        scroll.addView(racine)
        setContentView(scroll)
        // Gives the first D-pad focus to Cancel.
        annuler.requestFocus()

        // S'abonner avant de lancer la demande de code.
        AideWeb.ecouteur = ecoute
        // A code already in progress is shown again through a built CODE view rather than a new
        // request, which keeps the code the helper may already have.
        if (AideWeb.codeEnCours()) afficher(AideWeb.Vue(AideWeb.Etat.CODE))
        else AideWeb.demanderCode(this)
        // Posted rather than run directly, so the first tick runs after onCreate returns, when
        // etat may already be CODE.
        handler.post(tic)
    }

    private fun afficher(v: AideWeb.Vue) {
        // Ignores views that arrive after the screen has started to close.
        if (isFinishing) return
        etat = v.etat
        // Reset on every view. Only the expired, cancelled and retryable-error branches show it
        // again.
        action.visibility = View.GONE
        when (v.etat) {
            AideWeb.Etat.CREATION -> {
                blocCode.visibility = View.VISIBLE
                codeVue.text = "…"; compte.text = ""; qr.setTexte(null)
                message.text = getString(R.string.aideweb_creation)
            }
            AideWeb.Etat.CODE -> {
                // With no code available, returns and leaves the views as they were.
                val c = AideWeb.code ?: return
                blocCode.visibility = View.VISIBLE
                codeVue.text = AideWebRegles.codeAffiche(c)
                // For a code such as AB12, the screen reader gets "A B 1 2" and reads each
                // character separately.
                codeVue.contentDescription = c.toCharArray().joinToString(" ")   // dictée lettre à lettre
                qr.setTexte("https://assistance.example/montv/remote-control#code=$c")
                message.text = ""
                annuler.text = getString(R.string.aideweb_annuler)
                // Fills in the countdown at once instead of waiting up to a second for the next
                // tick.
                majCompte()
            }
            AideWeb.Etat.ACCORD -> {
                message.text = getString(R.string.aideweb_attente_accord)
            }
            // Once a session starts or ends, this screen has no role left and closes.
            AideWeb.Etat.SESSION, AideWeb.Etat.FIN -> finish()
            AideWeb.Etat.EXPIRE, AideWeb.Etat.ANNULE -> {
                blocCode.visibility = View.GONE
                qr.setTexte(null)
                message.text = getString(
                    if (v.etat == AideWeb.Etat.EXPIRE) R.string.aideweb_expire else R.string.aideweb_annule)
                action.text = getString(R.string.aideweb_nouveau)
                action.visibility = View.VISIBLE
                action.requestFocus()
                annuler.text = getString(R.string.aideweb_fermer)
            }
            AideWeb.Etat.ERREUR -> {
                blocCode.visibility = View.GONE
                qr.setTexte(null)
                annuler.text = getString(R.string.aideweb_fermer)
                // A null error and RESEAU both fall into the else branch and show the network
                // message.
                message.text = when (v.erreur) {
                    ErreurCode.A_VENIR -> getString(R.string.aideweb_err_a_venir)
                    ErreurCode.TROP -> getString(R.string.aideweb_err_trop)
                    ErreurCode.APPAREIL_REFUSE -> getString(
                        R.string.aideweb_err_appareil, NumeroAssistance.affiche(this))
                    ErreurCode.OCCUPE -> getString(R.string.aideweb_err_occupe)
                    else -> getString(R.string.aideweb_err_reseau)
                }
                // Only network or unknown errors offer Retry. For the other errors, focus goes to
                // Close.
                if (v.erreur == null || v.erreur == ErreurCode.RESEAU) {
                    action.text = getString(R.string.aideweb_reessayer)
                    action.visibility = View.VISIBLE
                    action.requestFocus()
                } else annuler.requestFocus()
            }
            else -> {}
        }
    }

    private fun majCompte() {
        // In any other state, the countdown keeps its last text.
        if (etat != AideWeb.Etat.CODE) return
        // Seconds left are computed from AideWeb.expireS and the wall clock in milliseconds, then
        // formatted by minSec.
        val s = AideWebRegles.resteS(AideWeb.expireS, System.currentTimeMillis())
        compte.text = getString(R.string.aideweb_valable, AideWebRegles.minSec(s))
        // Expiré localement pendant qu'on regarde : on le dit.
        if (s <= 0 && AideWeb.demandeEnCours == 0) {
            afficher(AideWeb.Vue(AideWeb.Etat.EXPIRE))
        }
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        // Clears the listener only if it is still this screen's, so one installed by a newer
        // instance stays in place.
        if (AideWeb.ecouteur === ecoute) AideWeb.ecouteur = null
        // isFinishing is false when the activity is destroyed only to be recreated, for example
        // after a configuration change, so AideWeb is not told the screen closed.
        if (isFinishing) AideWeb.fermerEcran(this)
        super.onDestroy()
    }

    companion object {
        /**
         * Any exception from startActivity is swallowed, so a failed launch simply shows nothing.
         */
        fun ouvrir(c: Context) {
            try {
                c.startActivity(Intent(c, RecevoirAideActivity::class.java))
            } catch (_: Exception) {
            }
        }
    }
}
