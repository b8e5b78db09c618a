package fr.alvonor.montv

/** Fenêtre de 10 min du budget du direct : vrai pour les instants plus anciens. */
internal class BudgetDirectLambda(private val now: Long) : Function1<Long, Boolean> {
        /**
         * An instant exactly 600 000 ms old already returns true.
         */
        override fun invoke(it: Long) = now - it >= 600_000L
    }
