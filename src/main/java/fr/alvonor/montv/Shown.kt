package fr.alvonor.montv

/** Carte affichée et réponse associée. */
private class Shown(val card: Card, val resp: Int)
