package fr.alvonor.montv

/**
 * Distribution des `kind` rencontrés dans le Live d'une source.
 */
class LiveKinds(
    val kinds: HashMap<String, Int>,
    val catSpecial: HashMap<String, Int>,
    val junk: Int,
    val radios: Int,
    val loops: Int,
)
