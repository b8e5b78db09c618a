// Stand-in for wireguard-android's Tunnel (com.wireguard:android): the native tunnel can't run on a JVM.
package com.wireguard.android.backend

interface Tunnel {
    enum class State { DOWN, TOGGLE, UP }
    fun getName(): String
    fun onStateChange(newState: State)
}
