package fr.alvonor.montv

/** Carte affichée et réponse associée. */
class Shown(val card: Card, val resp: Int)
