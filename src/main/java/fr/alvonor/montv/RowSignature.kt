/*
 * Signs a row as its title, a pipe, then comma-joined item signatures.
 */
package fr.alvonor.montv

object RowSignature : (Row) -> CharSequence {
    override fun invoke(r: Row): CharSequence =
        r.title + "|" + r.items.joinToString(",", transform = ItemSignature)
}
