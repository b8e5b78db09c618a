package fr.alvonor.montv

// Regroupement des films ou des séries, lancé à la demande.
internal class RegroupRun(val films: Boolean, val src: List<Item>) : () -> Unit {
    override fun invoke() {
        // Cleanup runs even if grouping throws; === means an equal but newer list counts as a
        // replacement.
        try {
            if (films) {
                Catalog.groupedVod(); Catalog.groupOf("")
            } else {
                Catalog.groupedSeries(); Catalog.groupOfSeries("")
            }
        } finally {
            // La demande n'est levée que si aucune autre ne l'a remplacée.
            if (Catalog.regroupementDemande === src) Catalog.regroupementDemande = null
        }
    }
}
