/*
 * Sort key that reads last from the key's Profil.map entry; a missing entry throws
 * NullPointerException.
 */
package fr.alvonor.montv

internal object CapOrderLastValue : (String) -> Comparable<*> {
    override fun invoke(p1: String): Comparable<*> {
        return Profil.map[p1]!!.last
    }
}
