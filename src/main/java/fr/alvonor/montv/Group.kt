package fr.alvonor.montv

import android.content.Context

class Group(val key: String, val name: String, val flag: String,
            val labels: Set<String> = emptySet(), val domaine: Int = D_LITTERAL) {
    /** Nom affiché selon le domaine : résolu depuis la clé (chaînes), depuis le code de langue (VOD),
     *  ou le nom littéral. */
    fun nom(c: Context): String = when (domaine) {
        // For D_CHAINES the key alone gives the displayed name, and name is ignored.
        D_CHAINES -> Geo.name(c, key)
        D_LANGUE -> Geo.vodName(c, key)
        else -> name
    }
    /**
     * count is set by copie as the sum of its categories. Adding to cats directly does not update
     * it.
     */
    var count = 0
    val cats = ArrayList<Cat>()
    /**
     * The copy keeps the identity fields and takes the given categories. Example: counts 3 and 4
     * give count 7.
     */
    fun copie(cats: List<Cat>) = Group(key, name, flag, labels, domaine).also {
        it.cats.addAll(cats); it.count = cats.sumOf { c -> c.count }
    }
    companion object {
        const val D_LITTERAL = 0   // nom affiché tel quel
        const val D_CHAINES = 1    // la clé suffit : nom résolu par Geo.name
        const val D_LANGUE = 2     // la clé est le code de langue : nom résolu par Geo.vodName
    }
}
