// Stand-in (stub) for androidx.mediarouter.media.MediaRouter (androidx.mediarouter): the media
// routes. Two routes: this device (the default) and one stand-in Cast device route whose extras
// carry the stand-in CastDevice. Selecting it opens the Cast session of the stand-in CastContext.
package androidx.mediarouter.media

import android.content.Context
import android.os.Bundle
import com.google.android.gms.cast.CastDevice

class MediaRouter private constructor() {
    class RouteInfo internal constructor(
        val id: String,
        val name: String,
        val description: String?,
        val extras: Bundle?,
        val isDefault: Boolean,
    ) {
        val isEnabled: Boolean get() = true
        val isSelected: Boolean get() = instance.selectedRoute === this
        fun select() = instance.selectRoute(this)
    }

    val defaultRoute = RouteInfo("DEFAULT_ROUTE", "Cet appareil", null, null, true)
    private val routeCast = CastDevice.DOUBLURE.let { d ->
        RouteInfo("cast:" + d.deviceId, d.friendlyName, "Chromecast", Bundle().also { d.putInBundle(it) }, false)
    }

    @Volatile var selectedRoute: RouteInfo = defaultRoute
        private set

    val routes: List<RouteInfo> get() = listOf(defaultRoute, routeCast)

    fun selectRoute(route: RouteInfo) { selectedRoute = route }

    fun unselect(reason: Int) { selectedRoute = defaultRoute }

    companion object {
        const val UNSELECT_REASON_UNKNOWN = 0
        const val UNSELECT_REASON_DISCONNECTED = 1
        const val UNSELECT_REASON_STOPPED = 2
        const val UNSELECT_REASON_ROUTE_CHANGED = 3

        private val instance = MediaRouter()

        @JvmStatic fun getInstance(context: Context): MediaRouter = instance
    }
}
