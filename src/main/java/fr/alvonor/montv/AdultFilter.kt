/*
 * Function value returning Catalog.isAdult for the item it receives.
 */
package fr.alvonor.montv

internal object AdultFilter : (Item) -> Boolean {
    override fun invoke(x: Item) = Catalog.isAdult(x)
}
