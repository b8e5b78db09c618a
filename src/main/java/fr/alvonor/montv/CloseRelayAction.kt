package fr.alvonor.montv

import android.util.Log

/** Ferme le relais et trace son résumé. */
internal class CloseRelayAction(private val r: Relais) : Function0<Unit> {
                /**
                 * No catch here: if fermer throws, the summary is never logged.
                 */
                override fun invoke() { r.fermer(); Log.i("MonTVDiag", "Relais : fermé (${r.resume()})") }
            }
