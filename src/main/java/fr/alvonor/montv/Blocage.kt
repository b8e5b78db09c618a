package fr.alvonor.montv

import android.app.Activity
import android.widget.Toast

/**
 * Côté vivant du blocage : la liste en vigueur (les familles de BlocageRegles) et les
 * identifiants déjà trouvés bloqués, pour reconnaître leurs sources de secours.
 */
object Blocage {
    @Volatile private var liste: BlocageRegles.Liste = BlocageRegles.LISTE_INTEGREE
    @Volatile private var ecartes: BlocageRegles.Ecartes = BlocageRegles.ECARTES_VIDE

    private fun noter(ids: Collection<String>) {
        if (ids.isEmpty() || ecartes.ids.containsAll(ids)) return
        synchronized(this) { ecartes = BlocageRegles.ecartes(ecartes, ecartes.compte, ids, true) }
    }

    private fun seul(it: Item): Boolean {
        val b = liste.bloque(it.title, it.ext) || it.id in ecartes.ids
        if (b) noter(listOf(it.id))
        return b
    }

    /** Contenu bloqué : lui-même ou l'une de ses versions. */
    fun item(it: Item): Boolean = seul(it) || it.alts.any { v -> seul(v) }

    /** Nom de chaîne bloqué. */
    fun titre(nom: String?): Boolean = liste.bloque(nom)

    /** Identifiant déjà trouvé bloqué. */
    fun id(id: String): Boolean = id in ecartes.ids

    /** La liste sans ses éléments bloqués, dans l'ordre. */
    fun filtrer(l: List<Item>): List<Item> {
        val bloques = ArrayList<Item>()
        val r = BlocageRegles.filtrer(liste, l, { it.title }, { it.ext }, bloques)
        noter(bloques.map { it.id })
        return r
    }

    /**
     * File de lecture sans les entrées bloquées, avec la position de l'entrée [index] dans
     * la file filtrée (ou de la suivante restante) ; null si rien ne peut être lu.
     */
    fun filtrerFile(l: List<Entry>, index: Int): Pair<List<Entry>, Int>? {
        val bloques = ArrayList<Entry>()
        val r = BlocageRegles.filtrer(liste, l, { it.title }, { it.epg }, bloques)
        if (r.isEmpty()) return null
        if (bloques.isEmpty()) return r to index
        val avant = l.subList(0, index).count { it !in bloques }
        return r to avant.coerceAtMost(r.size - 1)
    }

    /** Prévient que le contenu est bloqué. */
    fun refuser(a: Activity) {
        Toast.makeText(a, s(a, R.string.blocage_refus), Toast.LENGTH_LONG).show()
    }
}
