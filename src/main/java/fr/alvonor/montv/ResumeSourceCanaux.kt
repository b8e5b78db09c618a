/*
 * Formats a source as its name, a space, then its channel count.
 */
package fr.alvonor.montv

internal object ResumeSourceCanaux : (EpgNoms.Source) -> CharSequence { override fun invoke(s: EpgNoms.Source) = "${s.nom} ${s.canaux.size}" }
