package fr.alvonor.montv

import java.util.concurrent.ConcurrentHashMap

/**
 * Listes complètes des rangées « Voir plus », conservées par code
 * et relues à l'ouverture de l'écran correspondant.
 */
object VoirPlus {
    const val PREFIXE = "more:"
    const val CHAINES = "live"
    const val APPRIS_PAGE = "apprisB"

    class Liste(val titre: String, val items: List<Item>)

    private val listes = ConcurrentHashMap<String, Liste>()

    fun poser(code: String, titre: String, items: List<Item>) {
        listes[code] = Liste(titre, items)
    }

    fun lire(code: String): Liste? = listes[code]

    /** Retourne le code si l'item est une tuile « Voir plus ». */
    fun code(i: Item): String? =
        i.takeIf { it.kind == Kind.CMD && it.id.startsWith(PREFIXE) }
            ?.let { it.cat ?: it.id.removePrefix(PREFIXE) }

    /**
     * The code sits both in cat and after the prefix in id, where code() reads it back.
     */
    fun tuile(libelle: String, code: String, titreRangee: String): Item =
        Item("$PREFIXE$code", libelle, null, Kind.CMD, code, null, null, null,
            0.0, 0, 0f, titreRangee, null, emptyList())

    /**
     * Rangée limitée aux affiches ; si la liste complète est plus longue,
     * elle est enregistrée et une tuile « Voir plus » est ajoutée en fin de rangée.
     */
    fun rangee(
        libelle: String,
        code: String,
        titre: String,
        affiches: List<Item>,
        complete: List<Item>,
        large: Boolean = false
    ): Row {
        // Everything already fits, so no tile is added and nothing is stored.
        if (complete.size <= affiches.size) return Row(titre, affiches, large)
        // Stored under code before the tile is returned; a later call with the same code replaces
        // the list.
        poser(code, titre, complete)
        return Row(titre, affiches + tuile(libelle, code, titre), large)
    }
}
