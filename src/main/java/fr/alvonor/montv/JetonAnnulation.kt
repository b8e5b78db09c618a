package fr.alvonor.montv

/** Jeton d'annulation posé une fois pour toutes ; lisible depuis n'importe quel fil. */
class JetonAnnulation : Annulation {
    @Volatile private var pose = false

    fun annuler() { pose = true }

    override fun annulee(): Boolean = pose
}
