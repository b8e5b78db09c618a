package fr.alvonor.montv

/**
 * Un seul chargement en cours à la fois, par clé. Une demande qui arrive pendant
 * qu'un chargement de la même clé est en vol n'est pas jetée : elle est conservée
 * et rendue par [terminer] pour être rejouée. Une demande pour une autre clé, ou
 * forcée, part tout de suite.
 *
 * Logique pure (seule primitive de concurrence : le synchronized des méthodes),
 * testable à part. Les requêtes restent opaques (T).
 */
class UnSeulChargement<T : Any> {

    private class EnCours<T : Any>(val cle: String, val premiere: T, val attentes: ArrayList<T>)

    private var enCours: EnCours<T>? = null

    /**
     * La requête doit-elle partir maintenant ? Faux si elle est mise en attente
     * (à rejouer via [terminer]). Une requête forcée part de toute façon.
     */
    @Synchronized
    fun demander(cle: String, force: Boolean, attente: T): Boolean {
        val c = enCours
        // A forced request neither opens nor joins a load, so terminer hands back only itself.
        if (force) return true
        if (c != null) {
            // A request for another key runs untracked, and the current load stays in place.
            if (c.cle != cle) return true
            c.attentes.add(attente)
            return false
        }
        // The opener sits in its own list, so terminer returns it with the queued ones.
        enCours = EnCours(cle, attente, arrayListOf(attente))
        return true
    }

    /**
     * Fin d'un chargement : si [premiere] est la requête qui l'a ouvert, le
     * chargement est libéré et toutes les requêtes accumulées (elle comprise) sont
     * rendues ; sinon seule [premiere] est rendue.
     */
    @Synchronized
    fun terminer(premiere: T): List<T> {
        val c = enCours
        // This is an identity check, so only the exact object that opened the load releases it.
        if (c != null && c.premiere === premiere) {
            enCours = null
            return c.attentes
        }
        return listOf(premiere)
    }

    /** Un chargement est-il en vol pour cette clé ? */
    @Synchronized
    fun occupe(cle: String): Boolean = enCours?.cle == cle
}
