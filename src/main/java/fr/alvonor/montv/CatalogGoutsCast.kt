/*
 * Adapts the cast lookup into a plain function, returning CastIndex.castOf for the given key.
 */
package fr.alvonor.montv

private object CatalogGoutsCast : (String) -> List<String> {
        override fun invoke(k: String): List<String> = CastIndex.castOf(k)
    }
