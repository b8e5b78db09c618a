package fr.alvonor.montv

/** Prefixes the value with the ‖ separator after blanking any separator it already contains. */
internal object CodeEvSpacing : (Any) -> CharSequence {
    /**
     * For "a‖b" the result is "‖a b", so ‖ only ever starts a field.
     */
    override fun invoke(p1: Any): CharSequence {
        return "‖${p1.toString().replace('‖', ' ')}"
    }
}
