/*
 * Forwards each received text string to the service's emettreAttendre method.
 */
package fr.alvonor.montv

internal class OnTexteEmettreAttente(private val service: EcranDistantService) : (String) -> Unit {
    override fun invoke(m: String) { service.emettreAttendre(m) }
}
