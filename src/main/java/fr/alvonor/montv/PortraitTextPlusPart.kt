package fr.alvonor.montv

import java.util.Locale

/**
 * Renders each Pair as its first value, then ×, then portrait.mult applied to its Double under the
 * stored Locale.
 */
internal class PortraitTextPlusPart constructor(private val portrait: Profil.Portrait, private val loc: Locale) : (Pair<String, Double>) -> CharSequence {
    override fun invoke(p1: Pair<String, Double>): CharSequence {
        return "${p1.first} ×${portrait.mult(p1.second, loc)}"
    }
}
