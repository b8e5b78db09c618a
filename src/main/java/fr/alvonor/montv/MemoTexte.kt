package fr.alvonor.montv

/** Mémorise la dernière valeur calculée pour un texte brut. */
class MemoTexte<T> {
    private class Paire<T>(val brut: String, val valeur: T)
    @Volatile private var paire: Paire<T>? = null

    /** Recalcule si le brut a bougé, ressort l'objet mémorisé sinon. */
    fun lire(brut: String, calcul: (String) -> T): T {
        val p = paire
        // Holds a single entry, so alternating between two texts recomputes every time.
        if (p != null && p.brut == brut) return p.valeur
        // No lock is taken, so two threads may both compute, and the last write is kept.
        val t = calcul(brut)
        paire = Paire(brut, t)
        return t
    }

    /** Enregistre une valeur déjà calculée pour ce brut. */
    fun poser(brut: String, valeur: T) {
        paire = Paire(brut, valeur)
    }

    fun oublier() { paire = null }
}
