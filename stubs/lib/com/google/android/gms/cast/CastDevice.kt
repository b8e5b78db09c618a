// Stand-in (stub) for Google Play services' com.google.android.gms.cast.CastDevice
// (play-services-cast): the Cast device behind a media route. There is one stand-in device, the
// route of the stand-in MediaRouter; it records what it was asked to load (see RemoteMediaClient).
// Its address is a setting (system properties montv.cast.hote / montv.cast.port), this machine by default.
package com.google.android.gms.cast

import android.os.Bundle
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList

class CastDevice internal constructor(val deviceId: String, val friendlyName: String) {
    val inetAddress: InetAddress get() = InetAddress.getByName(System.getProperty("montv.cast.hote", "127.0.0.1"))
    val servicePort: Int get() = System.getProperty("montv.cast.port", "8009").toInt()

    /** Ce que l'appareil a reçu à charger, dans l'ordre (propre à la doublure, pour les essais). */
    val chargements = CopyOnWriteArrayList<RemoteMediaClient.Chargement>()

    fun putInBundle(b: Bundle) { b.putString(CLE, deviceId) }

    companion object {
        private const val CLE = "com.google.android.gms.cast.EXTRA_CAST_DEVICE"

        /** L'appareil Cast de la doublure. */
        @JvmStatic val DOUBLURE = CastDevice("doublure-cast", "Chromecast (doublure)")

        @JvmStatic fun getFromBundle(b: Bundle?): CastDevice? =
            b?.getString(CLE)?.takeIf { it == DOUBLURE.deviceId }?.let { DOUBLURE }
    }
}
