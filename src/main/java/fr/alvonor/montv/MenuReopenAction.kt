package fr.alvonor.montv

/** Réapplique le décalage mémorisé, puis rouvre le menu. */
internal class MenuReopenAction(private val activity: PlayerActivity) : Function0<Unit> {
                /**
                 * The stored delay is applied before the menu is rebuilt.
                 */
                override fun invoke() { activity.applyStoredDelay(); activity.menu() }
            }
