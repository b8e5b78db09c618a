package fr.alvonor.montv

import android.app.Activity
import android.util.Log
import java.lang.ref.WeakReference

/** Pont vers l'écran du premier lancement, tenu en référence faible. */
object PremierLancementPont {
    /**
     * Weak, so a finished activity can be collected. All forwarding calls then do nothing.
     */
    private var courant: WeakReference<PremierLancementActivity>? = null
    @Volatile var actions: PremierLancementActions? = null

    internal fun attacher(a: PremierLancementActivity?) {
        courant = a?.let { WeakReference(it) }
    }

    /** Ne détache que l'écran courant : un écran plus récent reste attaché. */
    internal fun detacher(a: PremierLancementActivity) {
        val actif = courant?.get()
        // Identity check. A late detach from an old screen must not clear a newer one attached in
        // between.
        if (actif != null && actif !== a) {
            Log.i("MonTVDiag", "Ecran : detachement ignore, un ecran plus recent est attache")
        } else {
            courant = null
        }
    }

    private fun ecran(): PremierLancementActivity? = courant?.get()

    /**
     * Does nothing when no screen is attached or the screen has been collected.
     */
    fun majCompte(code: String?, probleme: PremierEcrans.ProblemeCompte = PremierEcrans.ProblemeCompte.AUCUN,
                  enLigne: Boolean? = null) { ecran()?.majCompte(code, probleme, enLigne) }

    fun majCoches(profils: Boolean, listes: Boolean, gouts: Boolean) { ecran()?.majCoches(profils, listes, gouts) }

    fun fermer() { ecran()?.finish() }

    /** Rebâtit l'écran ouvert ; sans écran, ne fait rien. */
    fun rafraichir() { ecran()?.rafraichir() }

    /** null si aucun écran n'est ouvert. */
    fun activite(): Activity? = ecran()
}
