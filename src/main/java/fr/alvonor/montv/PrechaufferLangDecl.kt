/*
 * Prepares language declarations from the current catalog's vod and series items and its
 * categories.
 */
package fr.alvonor.montv

internal object PrechaufferLangDecl : () -> Unit {
        override fun invoke() {
            LangDecl.preparer(Catalog.vod, Catalog.series, Catalog.cats)
        }
    }
