// Stand-in (stub) for Google Play services' com.google.android.gms.cast.framework.SessionManager
// (play-services-cast-framework): the current Cast session follows the route selected in the
// stand-in MediaRouter (a session while a Cast device route is selected).
package com.google.android.gms.cast.framework

import android.content.Context
import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.CastDevice

class SessionManager internal constructor(private val context: Context) {
    private var session: CastSession? = null

    val currentCastSession: CastSession?
        @Synchronized get() {
            val appareil = CastDevice.getFromBundle(MediaRouter.getInstance(context).selectedRoute.extras)
            if (appareil == null) { session?.isConnected = false; session = null; return null }
            return session?.takeIf { it.castDevice === appareil } ?: CastSession(appareil).also { session = it }
        }

    fun endCurrentSession(stopCasting: Boolean) {
        MediaRouter.getInstance(context).unselect(MediaRouter.UNSELECT_REASON_STOPPED)
    }
}
