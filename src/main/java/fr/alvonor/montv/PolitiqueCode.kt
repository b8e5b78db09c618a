package fr.alvonor.montv

import java.security.MessageDigest

// Règles du code qui verrouille un profil.
object PolitiqueCode {

    enum class Action { OUVRIR, MODIFIER, SUPPRIMER, AJOUTER }

    // Un profil non enfant est protégé dès que son code est actif.
    fun protege(enfant: Boolean, code: CodeSync?): Boolean =
        !enfant && CodeProfil.actif(code)

    // L'ajout d'un profil ne demande jamais le code ; les autres actions le demandent si le profil est protégé.
    fun demandeCode(action: Action, enfant: Boolean, code: CodeSync?): Boolean =
        action != Action.AJOUTER && protege(enfant, code)

    // Un non-enfant ne règle le code que de son propre profil.
    fun reglable(cible: String, actif: String, enfant: Boolean): Boolean =
        cible.isNotEmpty() && cible == actif && !enfant

    // Empreinte du compte : SHA-256 de `lbctv-code-compte|<uid>`, tronquée à 32 hex.
    fun empreinteCompte(uid: String): String =
        CodeProfil.hex(
            MessageDigest.getInstance("SHA-256").digest("lbctv-code-compte|$uid".toByteArray())
        ).take(32)

    // Un code engagé ne vaut que chez son compte.
    fun preuveValide(lie: String?, uid: String?): Boolean =
        !lie.isNullOrEmpty() && !uid.isNullOrEmpty() && lie == empreinteCompte(uid)

    // Cible d'une migration : d'abord le profil actif sans le drapeau `second`, sinon le premier
    // profil sans `second` ni `third` ; null s'il n'y en a aucun.
    fun cibleMigration(profils: List<Triple<String, Boolean, Boolean>>, actif: String?): String? =
        profils.firstOrNull { it.first == actif && !it.second }?.first
            ?: profils.firstOrNull { !it.second && !it.third }?.first

    // Le code n'est diffusé que pour un profil non enfant.
    fun pourSynchro(enfant: Boolean, code: CodeSync?): CodeSync? =
        if (enfant) null else code
}
