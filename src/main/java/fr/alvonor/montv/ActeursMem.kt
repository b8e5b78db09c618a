package fr.alvonor.montv

/** Index des distributions en mémoire : contenus traités, acteurs par contenu, contenus par acteur. */
class ActeursMem {
    /** Clés des contenus déjà indexés (même sans distribution). */
    val done = HashSet<String>()
    val castByKey = HashMap<String, List<String>>()
    /** Nom d'acteur en minuscules → clés de ses contenus. */
    val byActor = HashMap<String, LinkedHashSet<String>>()

    /** Indexe la distribution d'un contenu ; faux s'il l'était déjà. [noms] partage les chaînes. */
    internal fun add(key: String, names: List<String>, noms: Internes?): Boolean {
        val k = noms?.s(key) ?: key
        if (!done.add(k)) return false
        val l = names.map { noms?.s(it) ?: it }
        if (l.isNotEmpty()) castByKey[k] = l
        for (n in l) byActor.getOrPut(n.lowercase()) { LinkedHashSet() }.add(k)
        return true
    }
}
