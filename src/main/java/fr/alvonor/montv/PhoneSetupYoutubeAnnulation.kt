/*
 * Wraps a JetonAnnulation as a no-argument function that reports whether it has been cancelled.
 */
package fr.alvonor.montv

internal class PhoneSetupYoutubeAnnulation(private val mon: JetonAnnulation) : () -> Boolean {
    override fun invoke(): Boolean = mon.annulee()
}
