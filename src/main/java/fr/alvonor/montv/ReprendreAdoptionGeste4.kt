package fr.alvonor.montv

import android.content.Context

// Geste 4 : réintégrer le profil lié, puis rendre le registre à son
// état d'avant.
internal class ReprendreAdoptionGeste4(
    private val contexte: Context,
    private val lie: String,
    private val avant: String,
) : () -> Unit {
    override fun invoke() {
        // Reintegration of the linked profile runs first; the registry is then restored from
        // avant.
        Sync.reintegrer(contexte, lie)
        Profils.rendreRegistre(contexte, avant)
    }
}
