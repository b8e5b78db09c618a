// Stand-in for wireguard-android's configuration classes (com.wireguard:tunnel): plain values with the
// builders the app calls, parsing what the real ones parse.
package com.wireguard.config

import com.wireguard.crypto.Key
import java.net.InetAddress

class InetNetwork private constructor(val address: InetAddress, val mask: Int) {
    companion object {
        fun parse(s: String): InetNetwork {
            val a = InetAddress.getByName(s.substringBefore('/'))
            val max = if (a.address.size == 4) 32 else 128
            val m = s.substringAfter('/', max.toString()).toInt()
            require(m in 0..max) { "Bad mask: $s" }
            return InetNetwork(a, m)
        }
    }
    override fun toString() = "${address.hostAddress}/$mask"
}

class InetEndpoint private constructor(val host: String, val port: Int) {
    companion object {
        fun parse(s: String): InetEndpoint {
            val port = s.substringAfterLast(':').toInt()
            require(port in 1..65535) { "Bad port: $s" }
            return InetEndpoint(s.substringBeforeLast(':').removePrefix("[").removeSuffix("]"), port)
        }
    }
    override fun toString() = "$host:$port"
}

class Interface private constructor(val privateKey: Key, val addresses: List<InetNetwork>, val dnsServers: List<InetAddress>,
                                    val includedApplications: List<String>, val mtu: Int?) {
    class Builder {
        private var key: Key? = null
        private val addresses = ArrayList<InetNetwork>()
        private val dns = ArrayList<InetAddress>()
        private val apps = ArrayList<String>()
        private var mtu: Int? = null
        fun parsePrivateKey(k: String) = apply { key = Key.fromBase64(k) }
        fun addAddress(a: InetNetwork) = apply { addresses.add(a) }
        fun addDnsServer(a: InetAddress) = apply { dns.add(a) }
        fun includeApplication(p: String) = apply { apps.add(p) }
        fun setMtu(m: Int) = apply { mtu = m }
        fun build() = Interface(key ?: throw IllegalArgumentException("Interfaces must have a private key"), addresses, dns, apps, mtu)
    }
}

class Peer private constructor(val publicKey: Key, val endpoint: InetEndpoint?, val allowedIps: List<InetNetwork>) {
    class Builder {
        private var key: Key? = null
        private var endpoint: InetEndpoint? = null
        private val ips = ArrayList<InetNetwork>()
        fun parsePublicKey(k: String) = apply { key = Key.fromBase64(k) }
        fun setEndpoint(e: InetEndpoint) = apply { endpoint = e }
        fun addAllowedIps(l: Collection<InetNetwork>) = apply { ips.addAll(l) }
        fun build() = Peer(key ?: throw IllegalArgumentException("Peers must have a public key"), endpoint, ips)
    }
}

class Config private constructor(val `interface`: Interface, val peers: List<Peer>) {
    class Builder {
        private var iface: Interface? = null
        private val peers = ArrayList<Peer>()
        fun setInterface(i: Interface) = apply { iface = i }
        fun addPeer(p: Peer) = apply { peers.add(p) }
        fun build() = Config(iface ?: throw IllegalArgumentException("An [Interface] section is required"), peers)
    }
}
