package fr.alvonor.montv

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log

import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.Locale

/**
 * Bloqueur pubs/traceurs par VPN LOCAL : un faux réseau vers lequel le DNS du
 * téléphone est orienté ; chaque question DNS est lue ici, les domaines
 * publicitaires connus reçoivent une réponse 0.0.0.0, le reste est transmis tel quel
 * vers un vrai DNS (1.1.1.1 via un socket protégé) : les pubs/traceurs ne se
 * chargent tout simplement pas.
 *
 * Limites : pas d'IPv6, pas de DNS chiffré/DoH — une app qui impose son propre DNS
 * contourne ; UDP seul (pas de repli DNS-sur-TCP).
 */
class AdBlockVpnService : VpnService() {

    private var iface: ParcelFileDescriptor? = null
    private var thread: Thread? = null
    @Volatile private var running = false

    override fun attachBaseContext(base: android.content.Context) =
        super.attachBaseContext(LangueApp.envelopper(base))

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            stopVpn()
            stopSelf()
            return START_NOT_STICKY
        }
        // Already running: keep the existing interface and thread rather than establishing a
        // second one.
        if (running) return START_STICKY
        val builder = Builder()
            .setSession(s(this, R.string.adblock_session))
            .addAddress(TUN_ADDR, 32)
            .addRoute(FAKE_DNS, 32)
            .addDnsServer(FAKE_DNS)
            .setMtu(4000)
        val descriptor = try {
            builder.establish()
        } catch (e: Exception) {
            Log.w("MonTVDiag", "AdBlockVpn : établissement impossible $e")
            null
        }
        // establish() returns null when the app has not been prepared for VPN use.
        if (descriptor == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        iface = descriptor
        running = true
        thread = Thread { loop() }.apply { isDaemon = true; start() }
        Log.i("MonTVDiag", "AdBlockVpn : démarré")
        return START_STICKY
    }

    private fun stopVpn() {
        // Clearing running before the interrupt and close lets the loop exit, and keeps the read
        // error from the closed descriptor out of the log.
        running = false
        thread?.interrupt()
        try { iface?.close() } catch (_: Exception) {}
        iface = null
        Log.i("MonTVDiag", "AdBlockVpn : arrêté")
    }

    override fun onDestroy() {
        stopVpn()
        super.onDestroy()
    }

    private fun loop() {
        // Snapshot of the interface; if the VPN was already stopped, the thread just returns.
        val fd = iface ?: return
        val input = FileInputStream(fd.fileDescriptor)
        val output = FileOutputStream(fd.fileDescriptor)
        // Same size as the 4000 MTU, so one read holds a whole packet.
        val buf = ByteArray(4000)
        while (running) {
            try {
                val len = input.read(buf)
                if (len <= 0) continue
                val reply = handlePacket(buf, len) ?: continue
                output.write(reply)
            } catch (e: Exception) {
                if (running) Log.w("MonTVDiag", "AdBlockVpn boucle : $e")
            }
        }
    }

    /**
     * Lit un paquet IP sortant (seuls les DNS UDP nous intéressent) ; renvoie
     * soit la réponse au domaine bloqué, soit la réponse relayée d'un vrai
     * DNS, soit null (paquet non géré → jeté).
     */
    private fun handlePacket(pkt: ByteArray, len: Int): ByteArray? {
        if (len < 20) return null
        if ((pkt[0].toInt() and 0xFF) shr 4 != 4) return null            // IPv4 seulement
        // IHL counts 32-bit words: 0x45 gives 5 × 4 = 20 bytes.
        val ipHeaderLen = (pkt[0].toInt() and 0x0F) * 4
        if ((pkt[9].toInt() and 0xFF) != 17) return null                 // UDP seulement
        if (len < ipHeaderLen + 8) return null
        val srcPort = ((pkt[ipHeaderLen].toInt() and 0xFF) shl 8) or (pkt[ipHeaderLen + 1].toInt() and 0xFF)
        val dstPort = ((pkt[ipHeaderLen + 2].toInt() and 0xFF) shl 8) or (pkt[ipHeaderLen + 3].toInt() and 0xFF)
        if (dstPort != 53) return null
        val dnsOff = ipHeaderLen + 8
        val dnsLen = len - dnsOff
        if (dnsLen < 12) return null
        // The question name starts right after the 12-byte DNS header.
        val qname = parseQName(pkt, dnsOff + 12) ?: return null
        val srcIp = pkt.copyOfRange(12, 16)
        val dstIp = pkt.copyOfRange(16, 20)

        if (isBlocked(qname)) {
            Log.i("MonTVDiag", "AdBlockVpn : bloqué $qname")
            return buildDnsBlockedReply(pkt, dnsOff, dnsLen, srcIp, dstIp, srcPort)
        }
        // Forwarding runs on the loop thread, so each query can hold up the next packet for up to
        // 4 s; a timeout or socket error returns null and the query is dropped.
        return try {
            DatagramSocket().use { sock ->
                // protect keeps this socket's traffic out of this VPN.
                protect(sock)
                sock.soTimeout = 4000
                val query = pkt.copyOfRange(dnsOff, dnsOff + dnsLen)
                sock.send(DatagramPacket(query, query.size, InetAddress.getByName(System.getProperty("montv.dns", REAL_DNS)), 53))
                val respBuf = ByteArray(2048)
                val resp = DatagramPacket(respBuf, respBuf.size)
                sock.receive(resp)
                // Addresses and ports are swapped so the reply appears to come from the fake DNS
                // address on port 53.
                buildIpUdpPacket(dstIp, srcIp, 53, srcPort, respBuf.copyOfRange(0, resp.length))
            }
        } catch (e: Exception) {
            null
        }
    }

    /** Décode un nom DNS (sans gestion de la compression : absente d'une question). */
    private fun parseQName(pkt: ByteArray, off: Int): String? {
        val sb = StringBuilder()
        var i = off
        while (i < pkt.size) {
            val len = pkt[i].toInt() and 0xFF
            if (len == 0) break
            if (len and 0xC0 == 0xC0) return null     // pointeur inattendu → abandon
            if (sb.isNotEmpty()) sb.append('.')
            if (i + 1 + len > pkt.size) return null
            sb.append(String(pkt, i + 1, len, Charsets.US_ASCII))
            i += len + 1
        }
        return sb.toString()
    }

    private fun qnameByteLength(pkt: ByteArray, off: Int): Int {
        var i = off
        while (pkt[i].toInt() != 0) i += (pkt[i].toInt() and 0xFF) + 1
        // The length includes the terminating zero byte: "ads.example" encodes as 1+3+1+7+1 = 13
        // bytes.
        return i - off + 1
    }

    /** Réponse factice (enregistrement A → 0.0.0.0) au domaine bloqué. */
    private fun buildDnsBlockedReply(
        query: ByteArray, dnsOff: Int, dnsLen: Int, clientIp: ByteArray, serverIp: ByteArray, clientPort: Int
    ): ByteArray {
        val qNameLen = qnameByteLength(query, dnsOff + 12)
        // en-tête DNS 12 octets + question (qname + 4 octets QTYPE/QCLASS), borné à la fin du paquet
        val dnsHeaderAndQ = query.copyOfRange(dnsOff, (dnsOff + 12 + qNameLen + 4).coerceAtMost(dnsOff + dnsLen))
        // The answer adds 16 bytes: a 2-byte name pointer, then type 2, class 2, TTL 4, rdlength 2
        // and the 4-byte address.
        val reply = ByteArray(dnsHeaderAndQ.size + 16)
        System.arraycopy(dnsHeaderAndQ, 0, reply, 0, dnsHeaderAndQ.size)
        // flags : 0x8180, réponse sans erreur
        reply[2] = 0x81.toByte(); reply[3] = 0x80.toByte()
        reply[6] = 0; reply[7] = 1                    // ancount = 1
        // Zeroes the authority and additional counts, since the copy stops after the question and
        // carries no other records; the question count stays as the query set it.
        reply[8] = 0; reply[9] = 0; reply[10] = 0; reply[11] = 0
        val a = dnsHeaderAndQ.size
        // enregistrement A → 0.0.0.0
        reply[a] = 0xC0.toByte(); reply[a + 1] = 0x0C // pointeur vers le qname
        reply[a + 2] = 0; reply[a + 3] = 1            // type A
        reply[a + 4] = 0; reply[a + 5] = 1            // classe IN
        reply[a + 6] = 0; reply[a + 7] = 0; reply[a + 8] = 0; reply[a + 9] = 60 // ttl 60 s
        reply[a + 10] = 0; reply[a + 11] = 4          // rdlength 4
        reply[a + 12] = 0; reply[a + 13] = 0; reply[a + 14] = 0; reply[a + 15] = 0
        // réponse du serveur DNS interrogé vers le client : adresses inversées
        return buildIpUdpPacket(serverIp, clientIp, 53, clientPort, reply)
    }

    /** Fabrique un paquet IPv4+UDP complet (checksum IP recalculé). */
    private fun buildIpUdpPacket(
        srcIp: ByteArray, dstIp: ByteArray, srcPort: Int, dstPort: Int, payload: ByteArray
    ): ByteArray {
        val udpLen = 8 + payload.size
        // Example: a 50-byte payload gives udpLen 58 and total 78.
        val total = 20 + udpLen
        val pkt = ByteArray(total)
        pkt[0] = 0x45
        pkt[2] = (total shr 8).toByte(); pkt[3] = total.toByte()
        pkt[6] = 0x40                                 // Don't Fragment
        pkt[8] = 64; pkt[9] = 17                      // TTL 64, protocole UDP
        System.arraycopy(srcIp, 0, pkt, 12, 4)
        System.arraycopy(dstIp, 0, pkt, 16, 4)
        // The checksum is computed while bytes 10 and 11 are still zero, as the IPv4 header
        // checksum requires.
        val sum = ipChecksum(pkt, 0, 20)
        pkt[10] = (sum shr 8).toByte(); pkt[11] = sum.toByte()
        val u = 20
        pkt[u] = (srcPort shr 8).toByte(); pkt[u + 1] = srcPort.toByte()
        pkt[u + 2] = (dstPort shr 8).toByte(); pkt[u + 3] = dstPort.toByte()
        // Bytes 6 and 7 of the UDP header stay zero; in IPv4 a zero UDP checksum means none was
        // computed.
        pkt[u + 4] = (udpLen shr 8).toByte(); pkt[u + 5] = udpLen.toByte()
        System.arraycopy(payload, 0, pkt, u + 8, payload.size)
        return pkt
    }

    private fun ipChecksum(data: ByteArray, offset: Int, length: Int): Int {
        var sum = 0
        var i = offset
        while (i < offset + length - 1) {
            sum += ((data[i].toInt() and 0xFF) shl 8) or (data[i + 1].toInt() and 0xFF)
            i += 2
        }
        if (length % 2 == 1) sum += (data[offset + length - 1].toInt() and 0xFF) shl 8
        // Folds carries back into the low 16 bits, as one's-complement addition requires.
        while (sum shr 16 != 0) sum = (sum and 0xFFFF) + (sum shr 16)
        return sum.inv() and 0xFFFF
    }

    companion object {
        const val ACTION_STOP = "fr.alvonor.montv.ADBLOCK_STOP"
        private const val TUN_ADDR = "10.19.0.2"
        private const val FAKE_DNS = "10.19.0.1"
        private const val REAL_DNS = "1.1.1.1" // the setting montv.dns (system property) points elsewhere

        // Domaines publicitaires/traceurs bloqués (sous-domaines compris).
        private val BLOCKED = setOf(
            "doubleclick.net", "googlesyndication.com", "googleadservices.com",
            "google-analytics.com", "app-measurement.com", "adservice.google.com",
            "adservice.google.fr", "pagead2.googlesyndication.com",
            "googleads.g.doubleclick.net", "static.doubleclick.net",
            "ad.doubleclick.net", "stats.g.doubleclick.net", "securepubads.g.doubleclick.net",
            "tpc.googlesyndication.com", "pubads.g.doubleclick.net",
            "amazon-adsystem.com"
        )

        private fun isBlocked(host: String): Boolean {
            // Locale.ROOT keeps a locale's case rules from changing ASCII letters; a trailing root
            // dot is dropped before comparing.
            val h = host.lowercase(Locale.ROOT).trimEnd('.')
            // Matching on "." plus the entry lets "ad.doubleclick.net" match "doubleclick.net"
            // while "xdoubleclick.net" does not.
            return BLOCKED.any { h == it || h.endsWith(".$it") }
        }
    }
}
