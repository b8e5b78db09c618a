package fr.alvonor.montv

/** Résultat d'une lecture de synchro : l'état reconstitué, ou la raison du rejet. */
class LectureSync(val etat: EtatSync?, val rejet: String?) {
    /**
     * Validity depends only on the state being present; the rejection reason is not checked.
     */
    val ok get() = etat != null
}
