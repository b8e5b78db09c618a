/*
 * Passes each entry's days, txt and then days again to n, along with the Context and the
 * profil_describe_tv_item plurals resource, and returns the resulting text.
 */
package fr.alvonor.montv

import android.content.Context

internal class DescribeItemText constructor(private val c: Context) : (MutableMap.MutableEntry<String, Profil.E>) -> CharSequence {
    override fun invoke(p1: MutableMap.MutableEntry<String, Profil.E>): CharSequence {
        return n(c, R.plurals.profil_describe_tv_item, p1.value.days, p1.value.txt, p1.value.days)
    }
}
