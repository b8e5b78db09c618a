/*
 * In-memory StockageJeton that keeps one token in a volatile field; effacer resets it to null.
 */
package fr.alvonor.montv

class SyncProuverProprietaireMemoire1() : StockageJeton {
@Volatile var j: String? = null
override fun lire(): String? = j
override fun ecrire(v: String) { j = v }
override fun effacer() { j = null }
}
