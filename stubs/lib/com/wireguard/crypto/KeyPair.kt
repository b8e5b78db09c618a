// Stand-in for wireguard-android's crypto (com.wireguard:tunnel): real Curve25519 keys made with the JDK's X25519.
package com.wireguard.crypto

import java.security.KeyPairGenerator
import java.util.Base64

class Key private constructor(private val octets: ByteArray) {
    fun toBase64(): String = Base64.getEncoder().encodeToString(octets)
    companion object {
        fun fromBase64(s: String): Key = Key(Base64.getDecoder().decode(s).also { require(it.size == 32) { "Key must be 32 bytes" } })
        internal fun of(b: ByteArray) = Key(b)
    }
}

class KeyPair {
    val privateKey: Key
    val publicKey: Key
    init {
        val kp = KeyPairGenerator.getInstance("X25519").generateKeyPair()
        // The JDK's encodings end with the 32 raw bytes of each key (PKCS#8 and X.509 headers before them).
        privateKey = Key.of(kp.private.encoded.takeLast(32).toByteArray())
        publicKey = Key.of(kp.public.encoded.takeLast(32).toByteArray())
    }
}
