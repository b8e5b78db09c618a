package fr.alvonor.montv

/** Résultat d'une fusion : avis à poser, clés à retirer, clés plafonnées. */
class AvisAppliquables(
    val poser: Map<String, AvisSync>,
    val retirer: Set<String>,
    val plafonnes: Set<String>
)
