package fr.alvonor.montv

/** Identité Google : identifiant [sub], e-mail, photo et prénom facultatif. */
class IdentiteGoogle(val sub: String, val email: String?, val photo: String?, val prenom: String? = null)
