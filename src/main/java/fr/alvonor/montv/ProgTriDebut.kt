package fr.alvonor.montv

import java.util.Comparator

/** Tri des programmes par heure de début. */
class ProgTriDebut : Comparator<Prog> { override fun compare(a: Prog, b: Prog) = compareValues(a.start, b.start) }
