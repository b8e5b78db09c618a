/*
 * Switches the stored profile from lie to cible in one preference edit. It keeps lie and motif as
 * the previous profile and reason, resets syncTentative to 0 and stamps an expected reception
 * time.
 */
package fr.alvonor.montv

import android.content.Context
import android.content.SharedPreferences

internal class SyncRemplacerLie5(private val prefs: SharedPreferences,private val lie: String,private val motif: String,private val cible: SyncRegistre.Entree,private val g: String?,private val context: Context) : () -> Unit {
  override fun invoke() {
                val ed = prefs.edit()
                    .putString("syncAncienProfil", lie)
                    .putString("syncAncienMotif", motif)
                    .putString("gdProfil", cible.id)
                    .putLong("syncTentative", 0L)
                // gdRefVue is overwritten only when g is given; a null g leaves any stored value
                // as it is.
                if (g != null) {
                    ed.putString("gdRefVue", g)
                }
                val attente = System.currentTimeMillis()
                ed.putLong("gdReceptionAttendue", attente)
                    .putString("syncNote", "alignement-reception")
                // Marker validation failures are swallowed, so the preference edit is still
                // committed.
                try {
                    // le troisième paramètre garde sa valeur par défaut
                    Store.validerParcours(context, ParcoursMarqueurs.Quoi.CONTENU_LOCAL, profil = cible.id)
                    Store.validerParcours(context, ParcoursMarqueurs.Quoi.GOUTS_PASSES, profil = cible.id)
                } catch (e: Throwable) {
                }
                try {
                    // profilEnsuite is set only when Sync.parcours is false on a TV device; an
                    // exception leaves it unset.
                    if (!Sync.parcours(context) && Device.isTv(context)) {
                                                ed.putString("profilEnsuite", "youtube")
                    }
                } catch (e: Throwable) { }
                    // All queued edits are persisted together by this single synchronous commit.
                    ed.commit()
                }
}
