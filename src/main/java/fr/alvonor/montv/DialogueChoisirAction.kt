package fr.alvonor.montv

internal class DialogueChoisirAction(
    private val activity: SyncActivity,
    private val phrase: String,
) : () -> String? {
    /**
     * Binds this activity and phrase into a no-argument callback for Sync.chiffrerPhrase.
     */
    override fun invoke(): String? =
            Sync.chiffrerPhrase(activity, phrase)
}
