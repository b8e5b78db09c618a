package fr.alvonor.montv

/** Relance la lecture à la position sûre après une erreur. */
internal class RestartAfterErrorAction(private val activity: PlayerActivity) : Function0<Unit> {
                /**
                 * cyclesSansImage is reset and budgetGeste runs before start reads idx and
                 * safePos.
                 */
                override fun invoke() { activity.cyclesSansImage = 0; activity.budgetGeste(); activity.start(activity.idx, activity.safePos()) }
            }
