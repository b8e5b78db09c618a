/*
 * Warms the group lookups for live and series by calling each with an empty key.
 */
package fr.alvonor.montv

internal object PrechaufferGroupOf : () -> Unit {
        override fun invoke() {
            Catalog.groupOf("")
            Catalog.groupOfSeries("")
        }
    }
