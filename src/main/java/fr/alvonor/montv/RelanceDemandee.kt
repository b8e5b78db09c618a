package fr.alvonor.montv

/**
 * Demande de relance partagée entre threads ; [consommer] la lit et la
 * remet à zéro en une seule opération.
 */
internal class RelanceDemandee {
    @Volatile
    private var demandee = false

    @Synchronized
    fun demander() {
        demandee = true
    }

    /**
     * Synchronized so two concurrent consumers cannot both receive the same request.
     */
    @Synchronized
    fun consommer(): Boolean {
        val vue = demandee
        demandee = false
        return vue
    }
}
