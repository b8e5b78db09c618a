package fr.alvonor.montv

import java.util.LinkedHashMap

/**
 * File d'attente tenue en mémoire : au plus [max] entrées, la plus ancienne
 * est évincée quand la limite est dépassée.
 */
class FileAttenteDriveMemoire(private val max: Int = 64) : FileAttenteDrive {
    private val cache = LinkedHashMap<String, ByteArray?>()

    @Synchronized
    override fun mettre(nom: String, octets: ByteArray?) {
        // Removing first moves a re-added name to the end of insertion order, so eviction goes by
        // latest write.
        cache.remove(nom)
        cache[nom] = octets
        // keys.first() is the oldest entry; with max of zero or less the map always ends empty.
        while (cache.size > max) cache.remove(cache.keys.first())
    }

    @Synchronized
    override fun toutes(): List<EntreeAttente> =
        cache.map { EntreeAttente(it.key, it.value) }

    @Synchronized
    override fun retirer(nom: String) {
        cache.remove(nom)
    }

    @Synchronized
    override fun taille(): Int = cache.size

    @Synchronized
    override fun vider() {
        cache.clear()
    }
}
