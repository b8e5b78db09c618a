package fr.alvonor.montv

import android.util.Log

/** Ferme la réserve du direct, puis le relais VOD s'il y en a un. */
internal class CloseDirectRelayAction(private val rd: RelaisDirect, private val fermerRelaisVod: (() -> Unit)?) : Function0<Unit> {
                override fun invoke() {
                    // Any Throwable from closing is swallowed so the VOD relay below is still
                    // closed.
                    try { rd.fermer(); Log.i("MonTVDiag", "Reserve du direct : fermee (${rd.resume()})") } catch (_: Throwable) {}
                    fermerRelaisVod?.invoke()
                }
            }
