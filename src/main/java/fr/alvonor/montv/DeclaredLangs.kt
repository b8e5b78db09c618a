package fr.alvonor.montv

// Langues déclarées d'un titre, d'après les listes films et séries.
internal class DeclaredLangs(val v: List<Item>, val s: List<Item>, val c: Map<String, String>) : (Item) -> Set<String>? {
    /**
     * Both lists and c are captured once, so each call passes only the item.
     */
    override fun invoke(i: Item) = LangDecl.declaredOf(i, v, s, c)
}
