package fr.alvonor.montv

import java.util.Comparator
import java.util.HashMap

// Tri selon la position de la clé dans pos ; une clé absente passe en dernier.
class PosComparator<T>(private val pos: HashMap<String, Int>) : Comparator<T> {
    /**
     * Absent keys all map to Int.MAX_VALUE, so they tie among themselves.
     */
    override fun compare(a: T, b: T): Int = compareValues(
        pos[(a as Channels.Quad).k] ?: Integer.MAX_VALUE,
        pos[(b as Channels.Quad).k] ?: Int.MAX_VALUE,
    )
}
