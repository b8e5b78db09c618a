package fr.alvonor.montv

import java.util.concurrent.atomic.AtomicBoolean

/** N'exécute la tâche qu'une seule fois, même si run() est appelé plusieurs fois. */
class UnSeulCoup(private val tache: Runnable) : Runnable {
    private val feu = AtomicBoolean(false)
    /**
     * compareAndSet lets only the first caller across threads run the task, and later calls do
     * nothing.
     */
    override fun run() { if (feu.compareAndSet(false, true)) tache.run() }
}
