// Stand-in (stub) for Google Play services' com.google.android.gms.cast.framework.CastSession
// (play-services-cast-framework): the session with the selected Cast device route.
package com.google.android.gms.cast.framework

import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.framework.media.RemoteMediaClient

class CastSession internal constructor(val castDevice: CastDevice) {
    @Volatile var isConnected = true
        internal set
    val remoteMediaClient: RemoteMediaClient? = RemoteMediaClient(castDevice)
}
