package fr.alvonor.montv

/**
 * Départage par clé croissante pour `avisAppliquables`,
 * lorsque le comparator primaire donne l'égalité.
 */
private class MergeAvisAppliquablesThenBy<K : Comparable<K>>(private val primary: Comparator<Map.Entry<K, AvisSync>>) : Comparator<Map.Entry<K, AvisSync>> {
    override fun compare(a: Map.Entry<K, AvisSync>, b: Map.Entry<K, AvisSync>): Int {
        val primaryResult = primary.compare(a, b)
        return if (primaryResult == 0) {
            // Reached only when the primary ties; ascending key then decides the order.
            a.key.compareTo(b.key)
        } else {
            primaryResult
        }
    }
}
