/*
 * Wraps a Context so that each genre key is turned into a label through Meta.genreLabel.
 */
package fr.alvonor.montv

import android.content.Context

internal class AffinityGenreLabel constructor(private val c: Context) : (String) -> CharSequence {
    override fun invoke(p1: String): CharSequence {
        return Meta.genreLabel(c, p1)
    }
}
