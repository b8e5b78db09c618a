/*
 * Orders Profil.Reason elements by their w value in ascending order, lowest first.
 */
package fr.alvonor.montv

internal class AffinitySortedByWeight : Comparator<Any?> {
    override fun compare(p0: Any?, p1: Any?): Int {
        return compareValues((p0 as Profil.Reason).w, (p1 as Profil.Reason).w)
    }
}
