package fr.alvonor.montv

// Une ligne de pile, au format texte.
internal object StackFormatter : (StackTraceElement) -> CharSequence {
    /**
     * Indents each frame; StackTraceElement.toString supplies class, method and line.
     */
    override fun invoke(e: StackTraceElement): CharSequence = " at $e"
}
