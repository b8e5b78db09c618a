package fr.alvonor.montv

import android.content.Context
import android.content.SharedPreferences
import kotlin.jvm.internal.Ref

// Geste 3 : si le profil adopté existe déjà et que le profil lié vient
// d'être supprimé, poser le profil adopté comme actif ; sinon remplacer
// le profil lié par la référence.
internal class ReprendreAdoptionGeste3(
    private val contexte: Context,
    private val adoption: ReferenceParcours.Adoption,
    private val prefs: SharedPreferences,
    private val lie: String,
    private val cibleMemo: Ref.ObjectRef<SyncRegistre.Entree?>,
    private val annul: Annulation,
) : () -> Boolean {
    override fun invoke(): Boolean {
        // With no target profile this throws SyncErreur(AUTRE), so neither branch below runs
        // without a reference.
        val cible =
            Sync.reprendreAdoptionCible(cibleMemo, contexte, adoption, annul)
                ?: throw SyncErreur(Genre.AUTRE, "profil-introuvable")
        // When the adopted profile is not listed locally, the linked profile is always replaced by
        // the reference.
        if (Profils.liste(contexte).none { it.id == adoption.id }) {
            return Profils.remplacerParReference(contexte, lie, cible)
        }
        val profilTraite = Profils.supprimesRecents(contexte).any { it.id == lie }
        if (profilTraite) {
            Profils.poserActif(contexte, adoption.id)
            // commit() writes synchronously, so the flag is stored before true is returned.
            prefs.edit()
                .putBoolean("profilSansDemande", true)
                .commit()
            return true
        }
        return Profils.remplacerParReference(contexte, lie, cible)
    }
}
