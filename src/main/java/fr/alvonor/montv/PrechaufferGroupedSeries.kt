package fr.alvonor.montv

private object PrechaufferGroupedSeries : () -> Unit {
        override fun invoke() {
            // Called only for its effect; the grouped result is discarded.
            Catalog.groupedSeries()
        }
    }
