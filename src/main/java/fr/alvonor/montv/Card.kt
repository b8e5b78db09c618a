package fr.alvonor.montv

/**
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
