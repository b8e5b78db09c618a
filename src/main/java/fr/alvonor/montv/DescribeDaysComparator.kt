/*
 * Orders map entries whose values are Profil.E by days, highest first; any other value type throws
 * ClassCastException.
 */
package fr.alvonor.montv

internal class DescribeDaysComparator : Comparator<Any?> {
    override fun compare(p0: Any?, p1: Any?): Int {
        return compareValues((p1 as MutableMap.MutableEntry<*, *>).value.let { (it as Profil.E).days }, (p0 as MutableMap.MutableEntry<*, *>).value.let { (it as Profil.E).days })
    }
}
