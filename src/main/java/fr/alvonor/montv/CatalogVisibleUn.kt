/*
 * Decides what form of an item is shown, or null if it is hidden.
 */
package fr.alvonor.montv

internal class CatalogVisibleUn(
        private val f: AccueilCalcul.FiltreTitres,
        private val lock: (Item) -> Boolean
    ) : (Item) -> Item? {
        override fun invoke(i: Item): Item? {
            // Only VOD and series items go through the title filter and the lock. Live and other
            // kinds are returned unchanged.
            if (i.kind == Kind.VOD || i.kind == Kind.SERIES) {
                val filtre = f.titre(i)
                // The lock is applied to the filtered item, not to the original one.
                if (filtre == null || lock(filtre)) return null
                return filtre
            }
            return i
        }
    }
