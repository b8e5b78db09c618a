// Stand-in (stub) for Google Play services' com.google.android.gms.cast.framework.media.RemoteMediaClient
// (play-services-cast-framework): the media control of a Cast session. load() records the request
// on the stand-in device (CastDevice.chargements); no device plays it.
package com.google.android.gms.cast.framework.media

import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.MediaInfo

class RemoteMediaClient internal constructor(private val appareil: CastDevice) {
    /** Une demande de chargement reçue par l'appareil. */
    class Chargement(val media: MediaInfo, val autoplay: Boolean, val positionMs: Long)

    var mediaInfo: MediaInfo? = null
        private set

    @JvmOverloads
    fun load(media: MediaInfo, autoplay: Boolean = true, positionMs: Long = 0L) {
        mediaInfo = media
        appareil.chargements.add(Chargement(media, autoplay, positionMs))
    }
}
