/*
 * Emits a service reply labelled "action:" plus key k, carrying the refusal flag and masked
 * message.
 */
package fr.alvonor.montv

internal class OnTexteEnvoiReponse(
    private val service: EcranDistantService,
    private val k: String,
) : (Boolean, String) -> Unit {
    override fun invoke(refuse: Boolean, m: String) {
        with(service) { emettre(reponse("action:$k", refuse, EcranDistantService.masquer(m)), true) }
    }
}
