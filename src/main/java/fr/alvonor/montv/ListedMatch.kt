package fr.alvonor.montv

// Vrai si le titre ou l'une de ses variantes figure dans les listes,
// par identifiant ("Type:id") ou par titre normalisé ("Type:titre").
internal class ListedMatch(val keys: HashSet<String>, val titles: HashSet<String>) : (Item)-> Boolean {

    /**
     * Titles must be stored already normalized by Catalog.norm; one match among the item and its
     * alts suffices.
     */
    override fun invoke(i: Item) = (listOf(i) + i.alts).any {
        it.kind.name + ":" + it.id in keys
                || it.kind.name + ":" + Catalog.norm(it.title) in titles
    }
}
