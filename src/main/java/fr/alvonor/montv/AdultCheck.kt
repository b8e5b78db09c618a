/*
 * Predicate that returns Catalog.isAdult for the given item.
 */
package fr.alvonor.montv

internal object AdultCheck : (Item) -> Boolean {
    override fun invoke(i: Item) = Catalog.isAdult(i)
}
