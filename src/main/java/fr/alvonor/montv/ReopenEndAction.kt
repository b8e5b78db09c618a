package fr.alvonor.montv

/** Réouvre le direct en fin de flux. */
internal class ReopenEndAction(private val activity: PlayerActivity) : Function0<Unit> {
                /**
                 * The reason string "fin" marks a reopen at end of stream.
                 */
                override fun invoke() { activity.reouvrirDirect("fin") }
            }
