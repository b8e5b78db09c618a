/*
 * Sort key that sums pos and neg of the key's Profil.map entry; an absent key throws.
 */
package fr.alvonor.montv

internal object CapOrderPosNeg : (String) -> Comparable<*> {
    override fun invoke(p1: String): Comparable<*> {
        return Profil.map[p1]!!.pos + Profil.map[p1]!!.neg
    }
}
