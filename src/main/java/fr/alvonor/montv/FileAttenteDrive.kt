package fr.alvonor.montv

import java.io.IOException

// File Drive, une entrée par clé : (ré)enregistrer une clé déjà en attente
// remplace sa version (jamais deux entrées) ; vider retire tout.
interface FileAttenteDrive {
    // Enregistre la version de CETTE clé, remplaçant toute version déjà en
    // attente (coalescence).
    @Throws(IOException::class)
    fun mettre(nom: String, octets: ByteArray?)

    // Version en attente de chaque clé.
    fun toutes(): List<EntreeAttente>

    // Retire l'entrée correspondant au nom.
    fun retirer(nom: String)

    // Nombre d'entrées en attente.
    fun taille(): Int

    /**
     * Removes every entry, so taille() returns 0 afterwards.
     */
    fun vider()
}
