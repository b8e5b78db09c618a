/*
 * Warms the region data for live first and then for VOD.
 */
package fr.alvonor.montv

internal object PrechaufferRegions : () -> Unit {
        override fun invoke() {
            Regions.live()
            Regions.vod()
        }
    }
