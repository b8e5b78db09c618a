package fr.alvonor.montv

import java.util.Locale

/**
 * Titlecases only the first character using the root locale, so "drama" becomes "Drama" and an
 * empty string stays empty.
 */
internal object PrettyNameCapitalize : (String) -> CharSequence {
    override fun invoke(p1: String): CharSequence {
        return p1.replaceFirstChar { it.titlecase(Locale.ROOT) }
    }
}
