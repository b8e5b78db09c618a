package fr.alvonor.montv

// Valeur d'un attribut k dans la ligne l.
internal object AttrLookup : (String, String) -> String? {
    /**
     * Argument order is the line first, then the attribute name.
     */
    override fun invoke(l: String, k: String) = Catalog.attr(l, k)
}
