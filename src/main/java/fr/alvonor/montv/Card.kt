package fr.alvonor.montv

/**
 * One quiz entry. theme picks its counter (0 genre, 1 film, 2 series, 3 age, 4 TV). For cards
 * without an item, axis and each of vals go to Profil.declare when answered. A non-null item
 * makes it a poster card. group indexes the per-group tallies in chooseFilm, with 11 when
 * there is no genre. A negative era is counted in decade slot 6, and pop is the ranking weight
 * computed in buildPrep.
 * Only theme, emoji, title and line are required; the rest default.
 */
class Card(
    val theme: Int, val emoji: String, val title: String, val line: String,
    val axis: Char = ' ',
    val vals: List<String> = emptyList(),
    val item: Item? = null,
    val group: Int = 0,
    val era: Int = -1,
    val pop: Double = 0.0,
)
