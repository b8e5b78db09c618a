/*
 * Holds at most one deferred start, made of a target index and a start position, tied to a request
 * number. nouvelle opens a new number, differer records a target only for the current number, and
 * prendre consumes it once. annuler bumps the number so that older callers are ignored.
 */
package fr.alvonor.montv

class DemarrageDiffere {

    private var numero = 0
    /**
     * -1 means nothing is pending, which is what enAttente and cible test.
     */
    private var visee = -1
    private var position = 0L

    @Synchronized fun nouvelle(): Int {
        visee = -1
        position = 0L
        return ++numero
    }

    @Synchronized fun differer(num: Int, cibleIndex: Int, startMs: Long) {
        if (num != numero) return
        visee = cibleIndex
        position = startMs
    }

    @Synchronized fun enAttente(): Boolean = visee >= 0

    @Synchronized fun cible(courant: Int): Int = if (visee >= 0) visee else courant

    @Synchronized fun depart(): Long = position

    @Synchronized fun prendre(num: Int): Boolean {
        if (num != numero || visee < 0) return false
        visee = -1
        position = 0L
        return true
    }

    @Synchronized fun annuler() {
        visee = -1
        position = 0L
        numero++
    }
}
