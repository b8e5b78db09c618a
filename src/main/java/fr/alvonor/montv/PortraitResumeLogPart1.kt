/*
 * Joins a Pair's first value and Profil.num of its Double second with a single space.
 */
package fr.alvonor.montv

internal object PortraitResumeLogPart1 : (Pair<String, Double>) -> CharSequence {
    override fun invoke(p1: Pair<String, Double>): CharSequence {
        return "${p1.first} ${Profil.num(p1.second)}"
    }
}
