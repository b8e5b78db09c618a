package fr.alvonor.montv

import java.util.concurrent.atomic.AtomicReference

// Runs f on a daemon thread and waits at most ms; null if it did not finish in time or failed.
fun <T> avecDelai(ms: Long, f: () -> T): T? {
    val resultat = AtomicReference<T?>(null)
    val travail = Thread({ try { resultat.set(f()) } catch (_: Throwable) {} }, "pem-delai")
    // Daemon so a hung f never blocks process exit; it runs on past the timeout and a late result
    // is discarded.
    travail.isDaemon = true
    travail.start()
    try { travail.join(ms) } catch (_: InterruptedException) {}
    return resultat.get()
}
