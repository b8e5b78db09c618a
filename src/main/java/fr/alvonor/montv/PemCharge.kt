package fr.alvonor.montv

/**
 * Machine d'état de l'allègement sous charge du PEM : passe en mode allégé
 * après plusieurs mesures chargées de suite, et revient à la normale après
 * une période de calme. Pure et horodatée en paramètre — testable.
 */
class PemCharge(
    private val mesuresPourAlleger: Int = 2,
    private val calmeMs: Long = 30_000
) {
    enum class Transition { AUCUNE, ALLEGER, RETABLIR }

    private var suites = 0
    private var derniereChargeMs = 0L
    var allege = false
        private set

    /**
     * A calm measure resets the run of loaded measures. Returning to normal also needs calmeMs
     * since the last loaded one. With the defaults, loads at 0 and 1 000 give ALLEGER at 1 000,
     * and RETABLIR comes on the first calm measure from 31 000.
     */
    fun mesurer(maintenantMs: Long, chargee: Boolean): Transition {
        if (chargee) {
            suites++
            derniereChargeMs = maintenantMs
            // The !allege test makes ALLEGER come back only once per switch.
            if (!allege && suites >= mesuresPourAlleger) {
                allege = true
                return Transition.ALLEGER
            }
        } else {
            suites = 0
            if (allege && maintenantMs - derniereChargeMs >= calmeMs) {
                allege = false
                return Transition.RETABLIR
            }
        }
        return Transition.AUCUNE
    }
}
