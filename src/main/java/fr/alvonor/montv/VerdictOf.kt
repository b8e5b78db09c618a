package fr.alvonor.montv

// Verdict d'un élément, null si aucun.
internal object VerdictOf : kotlin.jvm.functions.Function1<Item, Int?> {
    /**
     * Passes through whatever Channels.verdict returns, including null, unchanged.
     */
    override fun invoke(p: Item) = Channels.verdict(p)
}
