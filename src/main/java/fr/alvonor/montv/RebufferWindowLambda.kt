package fr.alvonor.montv

/** Fenêtre de 2 min : vrai pour les coupures plus anciennes. */
internal class RebufferWindowLambda(private val now: Long) : Function1<Long, Boolean> {
            /**
             * Strict bound, unlike the budget window: exactly 120 000 ms old returns false.
             */
            override fun invoke(it: Long) = now - it > 120_000L
        }
