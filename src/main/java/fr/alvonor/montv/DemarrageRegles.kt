/*
 * Decides whether an automatic start may reopen a channel. It passes line-probe inputs through
 * SondeLigne's state functions, maps the final state to a Decision, and supplies the matching log
 * message.
 */
package fr.alvonor.montv

object DemarrageRegles {

    const val ACTIVITE_MS = 8L * 60L * 1000L

    fun decider(
        xtream: Boolean,
        repondu: Boolean,
        max: Int?,
        active: Int?,
        locaux: Int,
        localRecent: Boolean,
        lectureRecente: Boolean,
        autreActiviteMs: Long?,
    ): Decision {
        // Unlimited only when an Xtream server answered with max ≤ 0; for example, xtream=true,
        // repondu=true and max=0 give illimite.
        val illimite = xtream && repondu && max != null && max <= 0
        val etat = SondeLigne.etat(xtream, max, active, locaux, localRecent, repondu)
        // max and active are forwarded only if the server answered; otherwise null is passed for
        // both.
        val etatFinal = SondeLigne.etatApresLecture(
            etat, lectureRecente, illimite,
            if (repondu) max else null, if (repondu) active else null, locaux,
        )
        // Any state other than the three listed falls through to MAX_INCONNU.
        return when (etatFinal) {
            SondeLigne.Etat.OCCUPEE -> Decision.OCCUPEE
            SondeLigne.Etat.AMBIGUE -> Decision.AMBIGUE
            SondeLigne.Etat.LIBRE -> when {
                illimite -> Decision.OUVRIR
                max == null -> Decision.MAX_INCONNU
                // With a single allowed connection, another activity seen 0 to under 480 000 ms
                // ago blocks opening; negative or null ages do not.
                max == 1 && autreActiviteMs != null && autreActiviteMs in 0 until ACTIVITE_MS ->
                    Decision.ACTIVITE_RECENTE
                else -> Decision.OUVRIR
            }
            else -> Decision.MAX_INCONNU
        }
    }

    /**
     * True only for OUVRIR with an unknown or positive max, so an OUVRIR reached because the line
     * is unlimited (max ≤ 0) is not confirmed.
     */
    fun confirmer(d: Decision, max: Int?): Boolean =
        d == Decision.OUVRIR && (max == null || max > 0)

    fun journal(d: Decision): String = when (d) {
        Decision.OUVRIR -> "Démarrage auto : ligne libre"
        Decision.OCCUPEE -> "Démarrage auto : ligne occupée, chaîne non rouverte (un autre appareil regarde)"
        Decision.AMBIGUE ->
            "Démarrage auto : ligne occupée, chaîne non rouverte (encore compté après un flux de cet appareil)"
        Decision.MAX_INCONNU ->
            "Démarrage auto : ligne occupée, chaîne non rouverte (nombre de connexions ou état de la ligne inconnu)"
        Decision.ACTIVITE_RECENTE ->
            "Démarrage auto : ligne occupée, chaîne non rouverte (autre appareil vu sur la ligne il y a moins de 8 min)"
    }

    /**
     * ouvrir is true only for OUVRIR.
     */
    enum class Decision(val ouvrir: Boolean) {
        OUVRIR(true),
        OCCUPEE(false),
        AMBIGUE(false),
        MAX_INCONNU(false),
        ACTIVITE_RECENTE(false),
    }
}
