package fr.alvonor.montv

// Langue effective d'un titre.
internal class EffectiveLang(val c: Map<String, String>) : (Item) -> String? {
    /**
     * A null result from LangDecl.effLang is passed through unchanged.
     */
    override fun invoke(i: Item) = LangDecl.effLang(i, c)
}
