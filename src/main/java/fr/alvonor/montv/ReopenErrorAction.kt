package fr.alvonor.montv

/** Réouvre le direct après une erreur. */
internal class ReopenErrorAction(private val activity: PlayerActivity) : Function0<Unit> {
                /**
                 * Same reopen path as end of stream, tagged "erreur" instead.
                 */
                override fun invoke() { activity.reouvrirDirect("erreur") }
            }
