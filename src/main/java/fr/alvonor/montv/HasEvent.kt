package fr.alvonor.montv

// Vrai si le libellé correspond à un événement.
internal object HasEvent : kotlin.jvm.functions.Function1<String, Boolean> {
    /**
     * Only checks for a non-null result; the event itself is discarded.
     */
    override fun invoke(p: String) = Labels.event(p) != null
}
