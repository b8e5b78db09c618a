package fr.alvonor.montv

/** Ce qui remonte de l'écran du premier lancement. */
interface PremierLancementActions {
    /**
     * Receives each action from a first-launch screen, along with that screen's id.
     */
    fun onAction(ecran: PremierEcrans.Id, action: PremierEcrans.Action)
}
