/*
 * Fixed Drive constants: the token key, the same OAuth scope as DriveAuth, the JSON MIME type and
 * folder names.
 */
package fr.alvonor.montv

object DriveConfig {
    const val CLE_JETON = "gdRefresh"

    const val PORTEE = "openid email profile https://www.googleapis.com/auth/drive.file"

    const val MIME_JSON = "application/json"

    const val NOM_DOSSIER = "LBC-TV-DataBase"

    const val DOSSIER_ATTENTE = "drive-attente"
}
