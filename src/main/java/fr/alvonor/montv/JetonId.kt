package fr.alvonor.montv

import java.net.URI

/** Lecture prudente de ce que l'id_token Google a fourni. */
object JetonId {
    /** L'adresse de la photo du compte, seulement en https vers un hôte Google ; sinon null. */
    fun adressePhotoSure(adresse: String?): String? {
        val a = adresse?.trim()?.takeIf { it.isNotEmpty() && it.length <= 2048 } ?: return null
        val uri = try { URI(a) } catch (e: Exception) { return null }
        if (uri.scheme != "https") return null
        val hote = uri.host?.lowercase() ?: return null
        val google = hote == "googleusercontent.com" || hote.endsWith(".googleusercontent.com") ||
            hote == "google.com" || hote.endsWith(".google.com")
        return if (google) a else null
    }
}
