package fr.alvonor.montv

/**
 * Either TV or iso mode alone enables the proxy; it is inactive only when both are false.
 */
object RegleHomeProxy {
    /** Le proxy d'accueil est actif sur TV ou en mode iso. */
    fun actif(isTv: Boolean, iso: Boolean): Boolean = isTv || iso
}
