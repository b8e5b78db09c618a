package fr.alvonor.montv

import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/**
 * Horloge recalée sur l'heure du serveur, lue dans l'en-tête HTTP Date des réponses.
 *
 * Les écarts inférieurs à 2 s sont ignorés : le repère reste alors l'horloge de l'appareil.
 * Sans en-tête Date exploitable, le dernier décalage connu est conservé.
 */
class HorlogeCorrigee(private val temps: Temps) {

    /** Décalage serveur − appareil, en ms (0 tant que rien de crédible n'a été reçu). */
    @Volatile var decalageMs = 0L
        private set

    /** Vrai dès qu'un décalage a été mesuré. */
    @Volatile var mesuree = false
        private set

    /** L'heure corrigée, en ms. */
    fun maintenant(): Long = temps.maintenantMs() + decalageMs

    /**
     * Recale sur l'en-tête HTTP Date d'une réponse (format RFC 1123 : « Tue, 03 Jul 2026
     * 22:01:28 GMT »), reçue entre [avantMs] et [apresMs].
     */
    fun observer(enteteDate: String?, avantMs: Long, apresMs: Long) {
        if (enteteDate.isNullOrBlank()) return
        val epochServeur = try {
            // An unparsable header returns early and keeps the previous offset.
            ZonedDateTime.parse(enteteDate.trim(), DateTimeFormatter.RFC_1123_DATE_TIME)
                .toInstant().toEpochMilli()
        } catch (_: Exception) { return }
        // L'en-tête Date n'a qu'une résolution de la seconde : on vise le milieu de la tranche.
        val serveurQuandRecu = epochServeur + 500
        // Midpoint of the request. Example: avant 7000, apres 7400 gives 7200. A header at 10000
        // becomes 10500, so ecart = 3300.
        val recuSurHorloge = avantMs + (apresMs - avantMs) / 2
        val ecart = serveurQuandRecu - recuSurHorloge
        // < 2 s : considéré comme du bruit, l'horloge de l'appareil sert de repère.
        decalageMs = if (kotlin.math.abs(ecart) < 2000) 0L else ecart
        // Set even when the offset ends up 0.
        mesuree = true
    }
}
