package fr.alvonor.montv

internal class LancerReferenceAction(
    private val activity: SyncActivity,
) : () -> Unit {
    /**
     * Always starts the reference with forcer set to true.
     */
    override fun invoke() =
            activity.lancerReference(
                forcer = true,
            )
}
