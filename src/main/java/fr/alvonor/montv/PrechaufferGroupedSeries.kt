/*
 * Warms the grouped series data by building it once ahead of use.
 */
package fr.alvonor.montv

internal object PrechaufferGroupedSeries : () -> Unit {
        override fun invoke() {
            Catalog.groupedSeries()
        }
    }
