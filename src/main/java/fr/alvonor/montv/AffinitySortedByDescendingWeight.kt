/*
 * Orders Profil.Reason elements by their w value, highest first, because the arguments are
 * compared swapped.
 */
package fr.alvonor.montv

internal class AffinitySortedByDescendingWeight : Comparator<Any?> {
    override fun compare(p0: Any?, p1: Any?): Int {
        return compareValues((p1 as Profil.Reason).w, (p0 as Profil.Reason).w)
    }
}
