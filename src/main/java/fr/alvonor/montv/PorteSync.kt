package fr.alvonor.montv

// Porte de la synchronisation push : décide si une écriture peut partir.
object PorteSync {

    /**
     * Motif de refus normalisé. `null` = la porte s'ouvre.
     */
    fun refus(
        configOk: Boolean,
        connecte: Boolean,
        profilsMigres: Boolean,
        modeEssai: Boolean,
        profilTest: Boolean,
        profilEnfant: Boolean,
        aConfirmer: Boolean,
        // En mode local, rien ne part.
        modeLocal: Boolean = false,
        // L'identifiant du profil actif n'a pas encore été vu.
        idNonVue: Boolean = false,
    ): String? = when {
        // When several conditions hold, the first one listed decides the reason. Many of them
        // share "inactif", so only "config-absente", "local", "enfant" and "id-non-vue" tell the
        // cases apart.
        !configOk -> "config-absente"
        modeLocal -> "local"
        !profilsMigres -> "inactif"
        !connecte -> "inactif"
        modeEssai -> "inactif"
        profilTest -> "inactif"
        profilEnfant -> "enfant"
        aConfirmer -> "inactif"
        // Reported only when every other check passes.
        idNonVue -> "id-non-vue"
        else -> null
    }

    /**
     * True exactly when refus gives null. Both parameter lists must stay in step.
     */
    fun permis(
        configOk: Boolean,
        connecte: Boolean,
        profilsMigres: Boolean,
        modeEssai: Boolean,
        profilTest: Boolean,
        profilEnfant: Boolean,
        aConfirmer: Boolean,
        modeLocal: Boolean = false,
        idNonVue: Boolean = false,
    ): Boolean = refus(configOk, connecte, profilsMigres, modeEssai, profilTest, profilEnfant, aConfirmer, modeLocal, idNonVue) == null
}
