package fr.alvonor.montv

import android.content.Context

/**
 * An absent key and a stored empty string give the same stamp; different values may collide.
 */
internal class TasteStampHash(private val context: Context) : (String) -> CharSequence {
    // Empreinte (hashCode) de la valeur stockée sous la clé, "" si absente.
    override fun invoke(it: String): CharSequence =
        (Store.p(context).getString(it, "")
            ?: "").hashCode().toString()
}
