// Stand-in for wireguard-android's GoBackend: it opens no tunnel (no native wireguard-go on a JVM), it keeps
// each tunnel's state and its configuration, and tells the tunnel of each change as the real backend does.
package com.wireguard.android.backend

import android.content.Context
import com.wireguard.config.Config

class GoBackend(@Suppress("UNUSED_PARAMETER") context: Context) {
    private val etats = HashMap<String, Tunnel.State>()
    private val configs = HashMap<String, Config>()

    @Synchronized
    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        val avant = etats[tunnel.getName()] ?: Tunnel.State.DOWN
        val apres = if (state == Tunnel.State.TOGGLE) (if (avant == Tunnel.State.UP) Tunnel.State.DOWN else Tunnel.State.UP) else state
        if (apres == Tunnel.State.UP) configs[tunnel.getName()] = config ?: configs[tunnel.getName()]
            ?: throw IllegalStateException("No config")
        etats[tunnel.getName()] = apres
        if (apres != avant) tunnel.onStateChange(apres)
        return apres
    }
}
