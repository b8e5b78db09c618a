package fr.alvonor.montv

import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlin.math.abs

/**
 * Horloge monotone synchronisée sur l’en-tête HTTP `Date` du serveur.
 *
 * - Le décalage validé est persisté.
 * - Un saut en avant de plus de 3 ans est mis en attente jusqu’à une deuxième
 *   lecture concordante à 10 minutes près.
 * - Le regard sûr ne dépasse jamais l’heure corrigée de plus d’une journée ;
 *   un vuMax lu est réparé au chargement.
 * - Le regard sûr, le décalage et son acceptation partagent un même verrou.
 */
class HorlogeSync(
    private val prefs: SyncPrefs? = null,
    private val localMs: () -> Long = { System.currentTimeMillis() },
) {
    companion object {
        /** Borne avant : 2026-01-01T00:00:00Z. */
        const val DATE_MIN_MS = 1_767_225_600_000L
        /** Borne après : 2036-01-01T00:00:00Z. */
        const val DATE_MAX_MS = 2_082_758_400_000L
        /** Écart accepté entre deux lectures concordantes : 10 min. */
        const val CONCORDANCE_MS = 600_000L
        /** Saut en avant au-delà duquel une confirmation est exigée : 3 ans. */
        const val MARGE_AVANCE_MS = 94_608_000_000L
        const val CLE_DECALAGE = "syncDecalage"
        const val CLE_VUMAX = "syncVuMax"
    }

    private var decalage: Long = prefs?.lireLong(CLE_DECALAGE, 0L) ?: 0L
    // This relies on decalage being initialised first, because the ceiling is computed from it.
    private var vuMax: Long = run {
        // Nettoie un éventuel vuMax plus d’une journée au-dessus de l’heure corrigée.
        val borne = localMs() + decalage + 86_400_000L
        minOf(prefs?.lireLong(CLE_VUMAX, 0L) ?: 0L, borne)
    }

    /**
     * Décalage en attente de confirmation, lu et écrit sous le même verrou que
     * maintenant() et observer() pour qu’aucun appel ne lise une paire
     * décalage/vuMax à moitié mise à jour.
     */
    private var ecartEnAttente: Long? = null

    /** Horloge locale corrigée par le décalage validé. */
    @Synchronized
    fun corrigee(): Long = localMs() + decalage

    @Synchronized
    fun decalageMs(): Long = decalage

    @Synchronized
    fun plusGrandVu(): Long = vuMax

    /**
     * Regard sûr : strictement croissant, jamais sous la référence corrigée, et
     * jamais au-delà d’une journée au-dessus de celle-ci. Sans ce plafond, une
     * lecture avec vuMax sale avancerait encore le socle.
     */
    @Synchronized
    fun maintenant(): Long {
        reborner()
        // When the clock has not moved, step by 1 ms. For example, corrected 1000 and vuMax 1000
        // return 1001.
        val m = maxOf(corrigee(), vuMax + 1)
        vuMax = m
        prefs?.ecrireLong(CLE_VUMAX, m)
        return m
    }

    /** Répare un vuMax corrompu sans effacer une montée d’horloge légitime. */
    private fun reborner() {
        val sup = corrigee() + 86_400_000L
        if (vuMax > sup) {
            vuMax = sup
            prefs?.ecrireLong(CLE_VUMAX, sup)
        }
    }

    /**
     * Observe un timestamp accepté, même si la réponse n’a pas pu servir à
     * ajuster le décalage.
     */
    @Synchronized
    fun observer(t: Long) {
        // A far-future stamp is capped at one day ahead of corrected time.
        val plafonne = minOf(t, corrigee() + 86_400_000L)
        if (plafonne > vuMax) {
            vuMax = plafonne
            prefs?.ecrireLong(CLE_VUMAX, plafonne)
        }
    }

    /**
     * Ajuste le décalage d’après l’en-tête HTTP `Date`. Retourne `true` si une
     * nouvelle valeur a été appliquée, `false` si ignorée ou mise en attente.
     */
    @Synchronized
    fun regler(
        enTeteDate: String?,
        localAuMomentDeLaReponse: Long = localMs(),
    ): Boolean {
        if (enTeteDate.isNullOrBlank()) return false
        val serveur = try {
            ZonedDateTime.parse(
                enTeteDate.trim(),
                DateTimeFormatter.RFC_1123_DATE_TIME,
            ).toInstant().toEpochMilli()
        } catch (_: Exception) {
            return false
        }
        // Out-of-range dates are dropped before any offset is computed.
        if (serveur < DATE_MIN_MS || serveur > DATE_MAX_MS) return false
        // Offset = server − local. For example, server 1_800_000_000_000 and local
        // 1_799_999_990_000 give +10_000 ms.
        val nouveau = serveur - localAuMomentDeLaReponse
        val delta = nouveau - decalage
        // Le seuil s’applique au delta complet, pas au décalage seul.
        if (delta > MARGE_AVANCE_MS) {
            // Un saut trop grand exige deux constats compatibles. Une seule
            // lecture ne déclenche jamais l’adoption du nouveau référentiel.
            val precedent = ecartEnAttente
            // Remember this reading as pending and refuse it when no jump is pending or it
            // disagrees with the pending one by more than 10 minutes. For example, pending
            // 100_000_000_000 and new 100_000_300_000 differ by 5 min, so the second reading is
            // adopted.
            if (precedent == null || abs(nouveau - precedent) > CONCORDANCE_MS) {
                ecartEnAttente = nouveau
                return false
            }
        }
        // Any accepted value clears the pending jump, so a later large jump needs two fresh
        // readings.
        ecartEnAttente = null
        decalage = nouveau
        prefs?.ecrireLong(CLE_DECALAGE, nouveau)
        // A smaller offset lowers the one-day ceiling, so vuMax may now sit above it.
        reborner()
        return true
    }
}
