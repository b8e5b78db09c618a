package fr.alvonor.montv

/**
 * Adapts Profil.prettyName into a String-to-CharSequence function for mapping or joining.
 */
internal object PortraitTextPrettyName : (String) -> CharSequence {
    override fun invoke(p1: String): CharSequence {
        return Profil.prettyName(p1)
    }
}
