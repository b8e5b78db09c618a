package fr.alvonor.montv

// File d'attente : tant qu'une action est en cours, les suivantes attendent.
// Après peremptionMs (600 s par défaut) sans fin déclarée, la file se débloque.
internal class FileAttente(
    private val horloge: () -> Long,
    private val differer: (() -> Unit) -> Unit,
    private val peremptionMs: Long = 600_000L,
) {
    private var enCours = false
    private var depuis = 0L
    // Jeton de génération : chaque lancer et chaque péremption l'incrémentent ;
    // une fin qui arrive avec un jeton périmé ne débloque ni ne draine la file.
    private var generation = 0
    private val attente = ArrayDeque<(() -> Unit) -> Unit>()

    /**
     * An expired action with nothing waiting reads as idle here, though only poser resets its
     * state.
     */
    @Synchronized fun occupee(): Boolean = (enCours &&
        (horloge() - depuis) <= peremptionMs) || attente.isNotEmpty()

    // Pose une action : lancée tout de suite si rien n'est en cours, sinon
    // placée en attente.
    fun poser(afficher: (() -> Unit) -> Unit) {
        val lancee = synchronized(this) {
            // Passé le délai de péremption, on considère l'action en cours terminée.
            if (enCours && (horloge() - depuis) > peremptionMs) {
                enCours = false; generation++
            }
            if (!enCours) true else { attente.addLast(afficher); false }
        }
        // Launched outside the lock so afficher runs without holding this monitor.
        if (lancee) lancer(afficher)
    }

    private fun lancer(afficher: (() -> Unit) -> Unit) {
        // The new generation makes any late fin from an earlier launch a no-op.
        val g = synchronized(this) { enCours = true; depuis = horloge(); ++generation }
        // Guards against repeated fin calls from the same launch.
        var fini = false
        val fin: () -> Unit = {
            var suivant: ((() -> Unit) -> Unit)? = null
            synchronized(this) {
                // Déblocage unique par lancer ; un lancer au jeton périmé ne
                // touche pas à l'état courant.
                if (!fini && g == generation) {
                    fini = true
                    // Only one waiting action is started per fin; with none waiting, the queue
                    // goes idle.
                    suivant = attente.removeFirstOrNull()
                    enCours = suivant != null
                    if (enCours) depuis = horloge()
                }
            }
            // Hors verrou : le suivant est lancé via differer.
            suivant?.let { a -> differer { lancer(a) } }
        }
        try {
            afficher(fin)
        } catch (e: Exception) {
            // Only Exception is caught; an Error leaves the queue blocked until peremptionMs
            // elapses.
            fin() // exception avant le callback : débloque + draine.
        }
    }
}
