package fr.alvonor.montv

// Langues vérifiées pour une clé.
internal object VerifiedLangs : (String) -> Set<String>? {
    /**
     * Adapts AudioLangs.verified to a function value taking the key.
     */
    override fun invoke(k: String) = AudioLangs.verified(k)
}
