/*
 * Maps an Item to its ext property as a function value, so the result can be null.
 */
package fr.alvonor.montv

// Extension d'un élément.
internal object ExtOf : kotlin.jvm.functions.Function1<Item, String?> {
    override fun invoke(p: Item) = p.ext
}
