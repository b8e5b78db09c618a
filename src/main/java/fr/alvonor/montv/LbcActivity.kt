package fr.alvonor.montv

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.EditText

/**
 * Fondation de toutes les activités. Regroupe ce qui doit s'appliquer à TOUT
 * écran sans qu'on puisse l'oublier :
 * - les marges bord à bord à partir du SDK 35 ;
 * - la recréation à chaud quand la langue in-app change ;
 * - le raccourci numérique global : taper un chiffre ouvre la chaîne dans le
 *   lecteur, quel que soit l'écran affiché — via [NumeroGlobal].
 */
open class LbcActivity : Activity() {

    /**
     * Captured when the activity is built, and compared in onStart to detect a language change
     * made while it was in the background.
     */
    protected val versionLangue = Langues.version

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LangueApp.envelopper(base))
    }

    /** false = cet écran gère seul ses marges. */
    open fun gererMarges() = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // À partir du SDK 35, l'affichage passe bord à bord : hors TV, on remet
        // les barres système et le clavier en marge du conteneur racine.
        if (Build.VERSION.SDK_INT >= 35 && !Device.isTv(this) && gererMarges()) try {
            findViewById<View>(android.R.id.content)?.setOnApplyWindowInsetsListener { v, ins ->
                val sb = ins.getInsets(
                    android.view.WindowInsets.Type.systemBars() or
                        android.view.WindowInsets.Type.ime(),
                )
                v.setPadding(sb.left, sb.top, sb.right, sb.bottom)
                // Insets are consumed so child views do not add the same margins again.
                android.view.WindowInsets.CONSUMED
            }
        } catch (_: Throwable) {
            // Jamais de plantage pour des marges.
        }
    }

    override fun onStart() {
        super.onStart()
        // A finishing activity is not recreated; recreating runs attachBaseContext again with the
        // new language.
        if (versionLangue != Langues.version && !isFinishing) recreate()
    }

    override fun onResume() {
        super.onResume()
        NumeroGlobal.surReprise(this)
    }

    override fun onDestroy() {
        NumeroGlobal.surDestruction(this)
        super.onDestroy()
    }

    /** Chiffres d'abord pour [NumeroGlobal] ; ensuite, une touche que
     *  [ReglesReglages] tient pour un retour est rejouée comme KEYCODE_BACK.
     *  Un écran choisit via [retourArriereEstRetour] si Retour arrière compte. */
    override fun dispatchKeyEvent(ev: KeyEvent): Boolean {
        // Digits win over the Back remapping; onUserInteraction is called by hand because the
        // event never reaches super.
        if (NumeroGlobal.touche(this, ev)) {
            onUserInteraction()
            return true
        }
        // KEYCODE_BACK is excluded so the replayed event goes to super instead of being remapped
        // again forever.
        if (ev.keyCode != KeyEvent.KEYCODE_BACK &&
            ReglesReglages.estRetour(
                ev.keyCode,
                currentFocus is EditText,
                retourArriereEstRetour(),
            )
        ) {
            // Time, action and repeat count are copied so each down/up pair stays consistent once
            // turned into Back.
            val retour = KeyEvent(
                ev.downTime, ev.eventTime, ev.action, KeyEvent.KEYCODE_BACK,
                ev.repeatCount, ev.metaState, ev.deviceId, ev.scanCode,
                ev.flags, ev.source,
            )
            return dispatchKeyEvent(retour)
        }
        return super.dispatchKeyEvent(ev)
    }

    protected open fun retourArriereEstRetour(): Boolean = true

    /** Ouvre la chaîne [ch] dans le lecteur. */
    open fun ouvrirChaineNumero(ch: Item) {
        NumeroGlobal.ouvrir(this, ch)
    }

    // Navigation à la molette : suivie à chaque fenêtre attachée.
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        MoletteNav.suivre(this)
    }

    override fun dispatchGenericMotionEvent(ev: MotionEvent): Boolean =
        MoletteNav.gerer(this, ev) || super.dispatchGenericMotionEvent(ev)
}
