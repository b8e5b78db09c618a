package fr.alvonor.montv

private object PrechaufferGroupOf : () -> Unit {
        override fun invoke() {
            // Both lookups run with an empty key; their results are discarded.
            Catalog.groupOf("")
            Catalog.groupOfSeries("")
        }
    }
