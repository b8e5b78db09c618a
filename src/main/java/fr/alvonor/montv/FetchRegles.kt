package fr.alvonor.montv

// Règle de saut d'un téléchargement, fonction pure :
//   sauter ⟺ le catalogue a été (re)validé après l'entrée (fetchedAt ≥ entered)
//   ET le header récupéré est exactement celui attendu (fetchedHeader = header).
internal object FetchRegles {
    /**
     * Equal times count as revalidated; any header difference, even in case, forces a download.
     */
    fun saute(fetchedAt: Long, entered: Long, fetchedHeader: String, header: String): Boolean =
        fetchedAt >= entered && fetchedHeader == header
}
