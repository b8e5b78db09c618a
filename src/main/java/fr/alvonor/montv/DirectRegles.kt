/*
 * Pure decision rules for live playback: an opening budget over a sliding window, backoff delays,
 * a freeze streak that can trigger software decoding, and checks that sort a missing image or
 * video into wait, switch or fail. Nothing here keeps state; callers store timestamps, counters
 * and the Gels value and pass them back on each call, so gelSuivant's result must be kept and
 * later fed to escaladeLogicielle. Effective mode 2 blocks every software fallback, and compat
 * mode bits 0x01 and 0x02 drive compatVoile and compatEveil.
 */
package fr.alvonor.montv

import java.util.Locale

object DirectRegles {
    const val BUDGET_FENETRE_MS = 600_000L
    const val BUDGET_OUVERTURES = 8

    /**
     * Counts an instant only if now minus it is in [0, 600000), so timestamps in the future or
     * older than 10 minutes are ignored.
     */
    fun ouverturesDansFenetre(instants: List<Long>, now: Long): Int =
        instants.count { now - it in 0 until BUDGET_FENETRE_MS }

    /**
     * The budget is spent once 8 or more openings fall in the window.
     */
    fun budgetEpuise(instants: List<Long>, now: Long): Boolean =
        ouverturesDansFenetre(instants, now) >= BUDGET_OUVERTURES

    const val DELAI_MIN_UNE_CONNEXION_MS = 10_000L
    const val DELAI_MAX_MS = 60_000L
    fun delaiOuverture(n: Int, uneConnexion: Boolean): Long {
        if (n <= 0) return 0L
        // The delay doubles from 1 s: n=1 gives 1000 and n=3 gives 4000; the shift stops at 6, so
        // n of 7 or more gives 64000, which is clamped to 60000.
        val capt = (1_000L shl (n - 1).coerceAtMost(6)).coerceAtMost(DELAI_MAX_MS)
        // On a single connection the floor is 10 s, so n=2 gives max(2000, 10000) = 10000.
        return if (uneConnexion && n >= 1) maxOf(capt, DELAI_MIN_UNE_CONNEXION_MS) else capt
    }

    /**
     * Pause is 5 s doubled per cycle, with the shift kept in 0..4: cycles 0 or 1 give 5000, 3
     * gives 20000, and 5 or more give 80000, capped to 60000.
     */
    fun pauseEntreCycles(cycles: Int): Long =
        (5_000L shl (cycles - 1).coerceIn(0, 4)).coerceAtMost(DELAI_MAX_MS)

    data class Gels(val suite: Int = 0, val dernierAt: Long = 0L)
    const val GELS_FENETRE_MS = 120_000L
    const val GELS_AVANT_LOGICIEL = 2
    fun gelSuivant(g: Gels, now: Long): Gels {
        // A freeze less than 2 minutes after the last one extends the streak; otherwise, including
        // the first freeze when dernierAt is 0, the streak restarts at 1.
        val suite = if (g.dernierAt > 0 && now - g.dernierAt < GELS_FENETRE_MS) g.suite + 1 else 1
        return Gels(suite, now)
    }

    /**
     * Escalation needs a streak of at least 2 freezes, no manual choice, no earlier fallback
     * attempt, a mode other than 2, and fallback allowed.
     */
    fun escaladeLogicielle(
        g: Gels,
        choixManuel: Boolean,
        repliDejaTente: Boolean,
        modeEffectif: Int,
        repliAutorise: Boolean,
    ): Boolean = g.suite >= GELS_AVANT_LOGICIEL && !choixManuel && !repliDejaTente &&
        modeEffectif != 2 && repliAutorise

    const val IMAGE_ABSENTE_MS = 6_000L
    const val VIDEO_ABSENTE_APRES_FLUX_MS = 5_000L

    fun imageAbsente(
        largeur: Int,
        hauteur: Int,
        imagesAffichees: Int,
        msDepuisPremierVout: Long,
        modeEffectif: Int,
        estChromecast: Boolean,
        retriedSoft: Boolean,
        hwUser: Boolean,
    ): ImageAbsente {
        // During the first 6 s after the first video output, nothing is judged.
        if (msDepuisPremierVout < IMAGE_ABSENTE_MS) return ImageAbsente.RIEN
        if (imagePresente(largeur, hauteur, imagesAffichees)) return ImageAbsente.RIEN
        return when {
            // A switch needs no user-forced hardware, no Chromecast and a mode other than 2; if a
            // software retry was already made, the result is failure instead.
            !hwUser && !estChromecast && modeEffectif != 2 -> if (retriedSoft) ImageAbsente.ECHEC else ImageAbsente.BASCULE_LOGICIEL
            else -> ImageAbsente.RIEN
        }
    }

    fun videoAbsente(
        vout: Int,
        joue: Boolean,
        enTampon: Boolean,
        msDepuisFlux: Long,
        modeEffectif: Int,
        estChromecast: Boolean,
        retriedSoft: Boolean,
        hwUser: Boolean,
        pistesVideo: Int = -1,
    ): VideoAbsente = when {
        // Order matters: an existing output wins; then negative elapsed time, buffering or paused,
        // and under 5 s since the stream started all mean wait.
        vout > 0 -> VideoAbsente.RIEN
        msDepuisFlux < 0L -> VideoAbsente.ATTENDRE
        enTampon || !joue -> VideoAbsente.ATTENDRE
        msDepuisFlux < VIDEO_ABSENTE_APRES_FLUX_MS -> VideoAbsente.ATTENDRE
        // Flux sans aucune piste vidéo : rien à afficher, ce n'est pas une panne
        pistesVideo == 0 -> VideoAbsente.RIEN
        // The default track count of -1 is not zero, so it falls through to the switch or failure
        // branches.
        !hwUser && !estChromecast && modeEffectif != 2 && !retriedSoft ->
            VideoAbsente.BASCULE_LOGICIEL
        else -> VideoAbsente.ECHEC
    }

    /**
     * A positive frame count proves an image; a negative count relies on nonzero width and height,
     * and zero frames always means no image.
     */
    fun imagePresente(largeur: Int, hauteur: Int, imagesAffichees: Int): Boolean =
        imagesAffichees > 0 || imagesAffichees != 0 && largeur > 0 && hauteur > 0

    enum class ImageAbsente { RIEN, BASCULE_LOGICIEL, ECHEC }
    enum class VideoAbsente { RIEN, ATTENDRE, BASCULE_LOGICIEL, ECHEC }

    const val REFUS_EXPLICITES_MAX = 2

    fun finAvantImageRouvrir(direct: Boolean, imageDejaVue: Boolean, reprisesArretees: Boolean): Boolean =
        direct && !imageDejaVue && !reprisesArretees

    /**
     * Codes 400 to 499 and 509 count as explicit refusals.
     */
    fun refusExplicite(codeFournisseur: Int): Boolean = codeFournisseur in 400..499 || codeFournisseur == 509
    /**
     * Any other code resets the consecutive refusal count to 0.
     */
    fun refusSuivant(refus: Int, codeFournisseur: Int): Int =
        if (refusExplicite(codeFournisseur)) refus + 1 else 0
    /**
     * Stops after 2 consecutive refusals on a live stream with no image yet and the reserve
     * active.
     */
    fun refusArreter(direct: Boolean, imageDejaVue: Boolean, reserveActive: Boolean, refus: Int): Boolean =
        direct && !imageDejaVue && reserveActive && refus >= REFUS_EXPLICITES_MAX

    /**
     * In that same situation, any code outside 2xx is treated as a network fault.
     */
    fun refusFournisseurEstReseau(
        direct: Boolean,
        imageDejaVue: Boolean,
        reserveActive: Boolean,
        codeFournisseur: Int,
    ): Boolean = direct && !imageDejaVue && reserveActive && codeFournisseur !in 200..299

    /**
     * An explicit preference wins; null falls back on software decoding.
     */
    fun vitesseReservePermise(preference: Boolean?, decodageLogiciel: Boolean): Boolean =
        preference ?: decodageLogiciel

    // Reconnaît une Bbox par son modèle ou son fabricant
    fun estBbox(modele: String?, fabricant: String?): Boolean =
        (modele ?: "").lowercase(Locale.ROOT).contains("bouygtel") ||
            (fabricant ?: "").trim().lowercase(Locale.ROOT) == "arcadyan"

    /**
     * A setting in 0..3 is used as is; otherwise a Bbox that is not a Chromecast gets 1, and every
     * other device gets 0.
     */
    fun compatImageMode(reglage: Int?, bbox: Boolean, chromecast: Boolean): Int =
        if (reglage != null && reglage in 0..3) reglage else if (bbox && !chromecast) 1 else 0

    fun compatEveil(mode: Int): Boolean = mode and 0x02 != 0

    fun compatVoile(mode: Int, direct: Boolean): Boolean = direct && mode and 0x01 != 0

    fun cycleSansImage(direct: Boolean, chaineAJoue: Boolean, cycles: Int): Int =
        if (direct) cycles + 1 else cycles

    const val MAX_CYCLES_SANS_IMAGE = 3

    const val MAX_CYCLES_APRES_LECTURE = 2

    /**
     * Live playback stops after 2 cycles once the channel has played, and after 3 otherwise.
     */
    fun cyclesEpuises(direct: Boolean, chaineAJoue: Boolean, cycles: Int): Boolean =
        direct && cycles >= if (chaineAJoue) MAX_CYCLES_APRES_LECTURE else MAX_CYCLES_SANS_IMAGE

    const val BADGE_RECONNEXION_APRES_MS: Long = 5_000L

    /**
     * Shows during reconnection, or after at least 5 s of buffering, only on active live playback
     * that already played and is not released.
     */
    fun badgeReconnexion(
        directActif: Boolean, dejaJoue: Boolean, libere: Boolean,
        enTampon: Boolean, enReconnexion: Boolean, joueDepuisMs: Long,
    ): Boolean = directActif && dejaJoue && !libere &&
        (enReconnexion || (enTampon && joueDepuisMs >= BADGE_RECONNEXION_APRES_MS))

    /**
     * Never on Chromecast; otherwise allowed on weak devices or when hardware decoding is not
     * declared.
     */
    fun repliLogicielAutorise(estChromecast: Boolean, appareilFaible: Boolean, materielDeclare: Boolean): Boolean =
        !estChromecast && (appareilFaible || !materielDeclare)

    fun sautAuBordPermis(uneConnexion: Boolean): Boolean = !uneConnexion

    const val LECTURE_ETABLIE_MS: Long = 30_000L
}
