package fr.alvonor.montv

internal class LancerReferenceLiaisonAction(
    private val activity: SyncActivity,
) : () -> Unit {
    /**
     * Always starts the reference link with ressusciteRemisEnRoute set to true.
     */
    override fun invoke() =
            activity.lancerReferenceLiaison(
                ressusciteRemisEnRoute = true,
            )
}
