/*
 * Storage keys for Drive sign-in, identity and key data.
 */
package fr.alvonor.montv

object DriveCles {
    const val CLE = "gdCle"
    const val CLE_SEL = "gdCleSel"
    const val SOURCE = "gdSource"

    const val UID = "gdUid"
    const val PRENOM = "gdPrenom"
    const val MAIL = "gdMail"
    const val PHOTO = "gdPhoto"
    const val ACCES = "gdAcces"
    const val PROFIL = "gdProfil"

    /**
     * Same value as DriveConfig.CLE_JETON.
     */
    const val REFRESH = "gdRefresh"
    const val CONNECTE_T = "gdConnecteT"

    const val REVOQUE_VU = "gdRevoqueVu"
}
