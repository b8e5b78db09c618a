/*
 * Applies a sync result to the activity on the UI thread.
 */
package fr.alvonor.montv

// Reporte le résultat de la synchronisation sur l'écran, s'il existe
// encore.
internal class TravailPhraseAction(
    private val activity: SyncActivity,
) : (Sync.Resultat) -> Unit {
    override fun invoke(r: Sync.Resultat) {
        activity.runOnUiThread {
            // The result can arrive after the activity is destroyed, and then nothing is touched.
            if (activity.isDestroyed) return@runOnUiThread
            activity.resultatSynchro = if (r.ok) {
                s(activity, R.string.sync_etat_terminee)
            } else {
                activity.msg(r.code)
            }
            if (activity.ecran == SyncActivity.Ecran.ACCUEIL) {
                activity.render()
            }
            // The restart request depends only on r.listes, so it is made even when r.ok is false.
            if (r.listes) activity.demanderRedemarrage()
        }
    }
}
