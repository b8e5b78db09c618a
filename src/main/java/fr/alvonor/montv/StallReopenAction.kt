package fr.alvonor.montv

/** Réouvre le direct quand le tampon reste bloqué. */
internal class StallReopenAction(private val activity: PlayerActivity) : Function0<Unit> {
                /**
                 * Tagged "blocage du tampon" to tell stalls apart from end or error reopens.
                 */
                override fun invoke() { activity.reouvrirDirect("blocage du tampon") }
            }
