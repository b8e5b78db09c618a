package fr.alvonor.montv

/** Entrée d'un tampon d'attente : un nom et ses octets éventuels. */
class EntreeAttente(val nom: String, val octets: ByteArray?)
