package fr.alvonor.montv

import java.util.Comparator

/** Tri décroissant par score. */
class EpgInteressantDesc : Comparator<Epg.Scored> { override fun compare(a: Epg.Scored, b: Epg.Scored) = compareValues(b.s, a.s) }
