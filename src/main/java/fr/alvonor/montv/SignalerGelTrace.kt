package fr.alvonor.montv

/** Formate une ligne de pile pour le rapport de gel. */
internal object SignalerGelTrace : (StackTraceElement) -> CharSequence {
    /**
     * The leading tab and "at" match the JVM's own stack trace line layout.
     */
    override fun invoke(c: StackTraceElement) = "\tat $c"
}
