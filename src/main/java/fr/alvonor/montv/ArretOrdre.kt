package fr.alvonor.montv

import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * Ordre unique des arrêts libVLC : un seul fil les exécute l'un après l'autre, dans l'ordre
 * où ils sont soumis. Tant qu'un arrêt attend ou tourne, l'ordre est occupé.
 */
class ArretOrdre(private val journal: (String) -> Unit) {
    private val enAttente = AtomicInteger(0)
    private val fil = Executors.newSingleThreadExecutor { r ->
        Thread(r, "vlc-arret").apply { isDaemon = true }
    }

    /** Vrai tant qu'un arrêt est en attente ou en cours. */
    fun occupe(): Boolean = enAttente.get() > 0

    /** Une ouverture demandée à [depuisMs] peut avoir lieu : ordre libre, ou patience épuisée. */
    fun peutOuvrir(depuisMs: Long, patienceMs: Long): Boolean =
        !occupe() || System.currentTimeMillis() - depuisMs >= patienceMs

    /**
     * Met en file l'arrêt [nom] : [arret], puis [apres] ; l'ordre est libéré avant [suite],
     * de sorte qu'une ouverture lancée par [suite] ne se voie pas attendre sa propre fin.
     */
    fun soumettre(nom: String, arret: () -> Unit, apres: () -> Unit, suite: (() -> Unit)? = null) {
        enAttente.incrementAndGet()
        fil.execute {
            val t0 = System.currentTimeMillis()
            try {
                runCatching(arret)
                runCatching(apres)
            } finally {
                enAttente.decrementAndGet()
            }
            val ms = System.currentTimeMillis() - t0
            if (ms >= 1_000L) journal("Arrêt libVLC « $nom » : $ms ms")
            suite?.let { runCatching(it) }
        }
    }
}
