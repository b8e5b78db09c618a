package fr.alvonor.montv

/** Renumérotation des identites préfixées par rang de liste après retrait de la rang-ième liste.
 *  Pur (aucun accès fichier). */
object RetraitListe {
    private val GENRES = setOf("LIVE", "", "SERIES")

    /** Préfixe d'une identite de la liste n ; préfixe absent pour la liste 0. */
    fun prefixe(n: Int): String = if (n <= 0) "" else "s$n~"

    /** Rang d'une identite (0 si non préfixée). */
    fun rang(id: String): Int {
        if (id.length < 3 || id[0] != 's') return 0
        val tilde = id.indexOf('~')
        if (tilde < 2) return 0
        return id.substring(1, tilde).toIntOrNull()?.takeIf { it >= 1 } ?: 0
    }

    /** Identité brute (préfixe retiré). */
    fun brut(id: String): String = if (rang(id) > 0) id.substring(id.indexOf('~') + 1) else id

    /** Renomme une identite après retrait du rang `rang` : sous la liste retirée -> null (purgée) ;
     *  au-dessus -> préfixe ramené d'un rang ; en dessous / sans préfixe -> inchangée. */
    fun id(id: String, rang: Int): String? {
        if (id.isEmpty() || id.startsWith("~")) return id   // marqueur : ni brut ni à purger
        val r = rang(id)
        if (r == rang) return null          // liste retirée
        if (r < rang) return id             // en place : inchangée
        return prefixe(r - 1) + brut(id)    // déplacée d'un rang
    }

    /** Même renommage sur la forme clé globale « TYPE:identite » ;
     *  null si la part identité tombe sur la liste retirée. */
    fun cle(cle: String, rang: Int): String? {
        val c = cle.indexOf(':')
        if (c <= 0 || cle.substring(0, c) !in GENRES) return cle
        val id = id(cle.substring(c + 1), rang) ?: return null
        return cle.substring(0, c + 1) + id
    }

    /** Entrées (identité donnée par [id]) appartenant à la liste `rang` seulement. */
    fun <T> deListe(l: List<T>, rang: Int, id: (T) -> String): List<T> {
        return l.filter { rang(id(it)) == rang }
    }

    /** Catégories « TYPE:identite » appartenant à la liste `rang` seulement. */
    fun catsDeListe(m: Map<String, String>, rang: Int): Map<String, String> =
        m.filterKeys { rang(it.substringAfter(':')) == rang }

    /** Une identite cible-t-elle encore une liste existante ? */
    fun listeExiste(id: String, nbListes: Int): Boolean = nbListes > 0 && rang(id) < nbListes
}
