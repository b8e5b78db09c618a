package fr.alvonor.montv

/** Sondes fermées de la ligne, sur une fenêtre de 8 min. */
internal object LutteSondesLambda : Function0<Int> {
        /**
         * 480 000 ms is 8 minutes; the count is queried on every call.
         */
        override fun invoke() = Line.sondesFermees(480_000L)
    }
