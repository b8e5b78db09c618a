package fr.alvonor.montv

internal class LancerReferenceLiaisonAction(
    private val activity: SyncActivity,
) : () -> Unit {
    /**
     * Always starts the reference link with forcer set to true.
     */
    override fun invoke() =
            activity.lancerReferenceLiaison(
                forcer = true,
            )
}
