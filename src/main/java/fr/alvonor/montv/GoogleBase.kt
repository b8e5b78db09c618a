package fr.alvonor.montv

/**
 * Bases d'URL Google : OAuth et API.
 */
data class GoogleBase(
    val oauth: String = "https://oauth2.googleapis.com",
    val api: String = "https://www.googleapis.com"
)
