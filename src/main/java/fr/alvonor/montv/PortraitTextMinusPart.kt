package fr.alvonor.montv

import java.util.Locale

/**
 * Formats a Pair as its first value followed by × and the result of Portrait.mult for the Double,
 * using the captured Locale.
 */
internal class PortraitTextMinusPart constructor(private val portrait: Profil.Portrait, private val loc: Locale) : (Pair<String, Double>) -> CharSequence {
    override fun invoke(p1: Pair<String, Double>): CharSequence {
        return "${p1.first} ×${portrait.mult(p1.second, loc)}"
    }
}
