package fr.alvonor.montv

/**
 * Suivi de l'animation de la lueur : après un changement de focus, la rangée se
 * redessine pendant [ms] millisecondes (le temps que les cartes finissent de grandir
 * ou de rétrécir).
 */
class SuiviLueur(private val ms: Long) {
    private var dernier = Long.MIN_VALUE / 2

    /** Le focus a changé à l'instant [t]. */
    fun changement(t: Long) { dernier = t }

    /** Faut-il encore demander une image à l'instant [t] ? */
    fun redessiner(t: Long): Boolean = t - dernier < ms
}
