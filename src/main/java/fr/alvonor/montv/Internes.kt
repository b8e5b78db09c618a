package fr.alvonor.montv

// Mutualise les copies d'une même chaîne : chaque valeur n'est gardée qu'une fois.
class Internes(capacite: Int = 1024) {
    private val cache = HashMap<String, String>(capacite)

    /**
     * Equal strings all resolve to the first instance stored; entries are never removed, so the
     * cache only grows.
     */
    fun s(x: String): String = cache.getOrPut(x) { x }

    fun n(x: String?): String? = x?.let { s(it) }
}
