/*
 * Recognises automatically made backup folders by their pre-sync or pre-restore prefix.
 */
package fr.alvonor.montv

object DossiersSauvegarde {
    fun automatique(nomOuPrefixe: String): Boolean =
        nomOuPrefixe.startsWith("avant-synchro-") || nomOuPrefixe.startsWith("avant-restauration-")
}
