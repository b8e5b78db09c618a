package fr.alvonor.montv

internal class DialogueSaisirAction(
    private val activity: SyncActivity,
    private val phrase: String,
) : () -> String? {
    /**
     * Binds this activity and phrase into a no-argument callback for Sync.verifierPhrase.
     */
    override fun invoke(): String? =
            Sync.verifierPhrase(activity, phrase)
}
