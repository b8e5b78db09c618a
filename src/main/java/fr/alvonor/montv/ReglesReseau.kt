package fr.alvonor.montv

import java.security.cert.CertificateExpiredException
import java.security.cert.CertificateNotYetValidException

/**
 * Règles pures du cache réseau : fraîcheur (TTL) et déduction du code d'une
 * erreur d'horloge.
 */
internal object ReglesReseau {

    /**
     * Périmé si l'âge est négatif (horloge sautée) ou strictement supérieur
     * au TTL. Une heure système sautée en arrière donne un âge négatif : sans
     * cette garde, un cache écrit "dans le futur" ne périmerait jamais.
     */
    fun perime(age: Long, max: Long): Boolean = age < 0L || age > max

    /** [perime] à partir des deux horodatages, pour les usages directs. */
    fun perime(t: Long, now: Long, max: Long): Boolean = perime(now - t, max)

    /**
     * Heure fausse si l'heure système est sous ce plancher, ou si une erreur
     * de certificat liée à la date figure parmi les causes (8 niveaux au plus).
     */
    const val HEURE_MINI_MS = HorlogeSync.DATE_MIN_MS

    /**
     * A clock below the floor counts as wrong for any error, so the cause chain is not examined.
     */
    fun heureFausse(e: Throwable, now: Long): Boolean {
        if (now < HEURE_MINI_MS) return true
        var courant: Throwable? = e
        var profondeur = 0
        // The depth cap of 8 stops a cause chain that loops through several exceptions. The
        // self-cause check below ends a direct loop early.
        while (courant != null && profondeur++ < 8) {
            if (courant is CertificateNotYetValidException ||
                courant is CertificateExpiredException) return true
            courant = if (courant.cause === courant) null else courant.cause
        }
        return false
    }

    fun estHeureFausse(code: String): Boolean = code == "heure-fausse"

    /**
     * Classe le réseau porteur en quatre clés stables : ethernet, wifi,
     * cellulaire ou autre.
     */
    fun cleReseau(ethernet: Boolean, wifi: Boolean, cellulaire: Boolean): String = when {
        // Order sets priority: a network reporting several transports is classed ethernet first,
        // then wifi, then cellular.
        ethernet -> "ethernet"
        wifi -> "wifi"
        cellulaire -> "cellulaire"
        else -> "autre"
    }
}
