package fr.alvonor.montv

/**
 * Adapts Studio.pretty as a String-to-CharSequence function, usable as a joinToString transform.
 */
internal object PortraitTextStudioPretty : (String) -> CharSequence {
    override fun invoke(p1: String): CharSequence {
        return Studio.pretty(p1)
    }
}
