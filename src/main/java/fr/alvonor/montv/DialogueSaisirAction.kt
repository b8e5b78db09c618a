package fr.alvonor.montv

internal class DialogueSaisirAction(
    private val activity: SyncActivity,
    private val phrase: String,
) : () -> String {
    /**
     * Binds this activity and phrase into a no-argument callback for Sync.saisirPhrase.
     */
    override fun invoke(): String =
            Sync.saisirPhrase(activity, phrase)
}
