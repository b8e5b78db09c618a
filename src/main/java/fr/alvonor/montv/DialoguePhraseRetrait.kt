/*
 * Wraps Sync.retirerPhrase for this activity as a no-argument callback.
 */
package fr.alvonor.montv

internal class DialoguePhraseRetrait(
    private val activity: SyncActivity,
) : () -> String? {
    override fun invoke(): String? =
            Sync.retirerPhrase(activity)
}
