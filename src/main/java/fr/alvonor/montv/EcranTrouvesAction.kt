/*
 * Handles picking a found item: a remote item goes to recovery confirmation, while a local one
 * only shows a toast.
 */
package fr.alvonor.montv

internal class EcranTrouvesAction(
    private val trouve: Sync.Trouve,
    private val activity: SyncActivity,
) : () -> Unit {
    override fun invoke() {
        // A local item needs no recovery.
        if (!trouve.local) {
            activity.confirmerRecuperation(trouve)
        } else {
            Actions.toast(
                activity,
                s(activity, R.string.sync_toast_deja_ici),
            )
        }
    }
}
