package fr.alvonor.montv

import java.util.concurrent.atomic.AtomicLong

/**
 * Compte les remplacements du catalogue. Une lecture identique au début et à la fin d'une
 * opération montre qu'aucun remplacement n'a eu lieu entre-temps.
 */
class GenerationCatalogue {
    private val valeur = AtomicLong(0)

    fun debut(): Long = valeur.get()

    fun remplace() {
        valeur.incrementAndGet()
    }

    /**
     * True only if no remplace() completed after that debut() reading.
     */
    fun inchangee(debut: Long): Boolean = valeur.get() == debut
}
