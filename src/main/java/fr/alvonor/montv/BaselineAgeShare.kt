/*
 * Shows an age bucket with its "e:" share as a whole percent, so 0.256 gives 26 %, or 0 % when the
 * key is absent.
 */
package fr.alvonor.montv

internal class BaselineAgeShare constructor(private val share: HashMap<String, Double>) : (Int) -> CharSequence {
    override fun invoke(p1: Int): CharSequence {
        return "âge$p1 ${Math.round((share["e:$p1"] ?: 0.0) * 100)} %"
    }
}
