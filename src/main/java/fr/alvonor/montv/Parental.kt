package fr.alvonor.montv

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.text.method.PasswordTransformationMethod
import android.widget.EditText

/**
 * Logique du contrôle parental : exiger le code avant une action sensible,
 * définir/changer le code, et signaler qu'il vient de changer aux vues actives.
 */
object Parental {

    private const val LONGUEUR = 4 // longueur du code exigée

    // Exemple de code affiché dans le message d'accès adultes.
    private const val EXEMPLE_CODE = "0000"

    /** Prévenu quand l'état du code parental change (et à l'expiration de la session). */
    var listener: (() -> Unit)? = null
    /**
     * Posting on the main looper makes the delayed expiry notice run the listener on the UI
     * thread, like the direct call.
     */
    private val handler = Handler(Looper.getMainLooper())

    /** Code changé (défini/supprimé/session démarrée) : prévient les vues… */
    fun changed(c: Context) {
        listener?.invoke()
        // …et les prévient à nouveau une fois la session expirée.
        handler.removeCallbacksAndMessages(null)
        val left = Store.unlockLeft(c)
        // 300 ms past the session end, so the views already see it as locked. Example: left = 60
        // 000 gives a notice at 60 300 ms. When left ≤ 0, nothing is scheduled.
        if (left > 0) handler.postDelayed({ listener?.invoke() }, left + 300)
    }

    /** Thème des boîtes de dialogue du contrôle parental. */
    private fun dialogTheme(): Int = android.R.style.Theme_DeviceDefault_Dialog_Alert

    /** Refus d'une action sensible quand un profil enfant est actif. */
    private fun refuseEnfant(a: Activity) {
        Actions.toast(a, a.s(R.string.parental_enfant_verrouille))
    }

    /** Champ de saisie du code (chiffres, masqué, une ligne), prêt à l'emploi. */
    private fun pinField(a: Activity): EditText =
        EditText(a).apply {
            inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD
            hint = a.s(R.string.parental_hint_code, LONGUEUR)
            setSingleLine()
            transformationMethod = PasswordTransformationMethod.getInstance()
            // The field accepts up to 8 digits. define rejects any length other than LONGUEUR, and
            // ask compares the full text, so longer input never matches.
            filters = arrayOf(InputFilter.LengthFilter(8))
        }

    /**
     * `then()` ne s'exécute qu'une fois l'accès autorisé. Profil enfant actif →
     * refus ; sans code parental ou session déverrouillée → on applique
     * directement ; sinon on demande le code puis on applique.
     */
    fun require(a: Activity, then: () -> Unit) {
        // The child profile is checked first, so the action is refused even when no code is set.
        if (Profils.enfantActif(a)) { refuseEnfant(a); return }
        // An empty code means parental control is off, and the action runs without a prompt.
        if (Store.pin(a).isEmpty() || Store.unlocked(a)) {
            then(); return
        }
        ask(a, a.s(R.string.parental_titre_code), then)
    }

    /** Demande la saisie du code puis, s'il est valide, déverrouille la session
     *  et applique [ok]. */
    fun ask(a: Activity, title: String, ok: () -> Unit) {
        // Repeated here because ask is also called directly, for example from adultAccess.
        if (Profils.enfantActif(a)) { refuseEnfant(a); return }
        if (Store.pin(a).isEmpty()) { ok(); return }
        val input = pinField(a)
        AlertMolette(a, dialogTheme())
            .setTitle(title)
            .setView(input)
            .setPositiveButton(a.s(R.string.commun_valider)) { _, _ ->
                if (input.text.toString() == Store.pin(a)) {
                    // Unlock comes before changed, so unlockLeft already covers the new session
                    // and its expiry notice gets scheduled.
                    Store.unlock(a)
                    changed(a)
                    ok()
                } else {
                    // A wrong code only shows a message. The dialog closes and ok never runs.
                    Actions.toast(a, a.s(R.string.parental_code_incorrect))
                }
            }
            .setNegativeButton(a.s(R.string.commun_annuler), null)
            .show()
    }

    /** Accès adultes : sans code, propose d'en définir un ; sinon vérifie le code puis exécute [done]. */
    fun adultAccess(a: Activity, done: () -> Unit) {
        if (Profils.enfantActif(a)) { refuseEnfant(a); return }
        if (Store.pin(a).isEmpty()) {
            AlertMolette(a, dialogTheme())
                .setTitle(a.s(R.string.parental_adultes_titre))
                .setMessage(a.s(R.string.parental_adultes_msg, LONGUEUR, EXEMPLE_CODE))
                .setPositiveButton(a.s(R.string.parental_btn_choisir)) { _, _ -> define(a, done) }
                .setNegativeButton(a.s(R.string.commun_annuler), null)
                .show()
        } else {
            ask(a, a.s(R.string.parental_titre_code_adultes), done)
        }
    }

    /** Définit (ou change) le code parental : saisie puis confirmation. [done]
     *  s'exécute après un enregistrement réussi. */
    fun define(a: Activity, done: () -> Unit = {}) {
        val first = pinField(a)
        first.hint = a.s(R.string.parental_hint_nouveau, LONGUEUR)
        AlertMolette(a, dialogTheme())
            .setTitle(a.s(R.string.parental_titre_nouveau))
            .setView(first)
            .setPositiveButton(a.s(R.string.parental_btn_suivant)) { _, _ ->
                val pin = first.text.toString()
                // Only the length is checked here. The numeric input type limits the characters.
                if (pin.length != LONGUEUR) {
                    Actions.toast(a, a.s(R.string.parental_err_longueur, LONGUEUR))
                    return@setPositiveButton
                }
                val confirm = pinField(a)
                confirm.hint = a.s(R.string.parental_hint_confirmer)
                AlertMolette(a, dialogTheme())
                    .setTitle(a.s(R.string.parental_titre_confirmer))
                    .setView(confirm)
                    .setPositiveButton(a.s(R.string.parental_btn_enregistrer)) { _, _ ->
                        if (confirm.text.toString() == pin) {
                            Store.setPin(a, pin)
                            // Must stay before changed, for the same reason as in ask.
                            Store.unlock(a)   // code fixé/changé → on déverrouille
                            changed(a)
                            Actions.toast(a, a.s(R.string.parental_enregistre))
                            done()
                        } else {
                            // Nothing is saved on a mismatch. The user has to start again from the
                            // first entry.
                            Actions.toast(a, a.s(R.string.parental_differents))
                        }
                    }
                    .setNegativeButton(a.s(R.string.commun_annuler), null)
                    .show()
            }
            .setNegativeButton(a.s(R.string.commun_annuler), null)
            .show()
    }
}
