package fr.alvonor.montv

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowVpnService
import sun.misc.Unsafe
import java.io.FileDescriptor
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files

/**
 * Stand-in, pour le démarrage (Demarrer) et les tests, de l'interface tun qu'Android crée pour un VpnService.Builder :
 * Robolectric n'a pas d'ombre du Builder, dont les adresses en texte passent par une méthode de libcore absente de la JVM
 * (InetAddress.parseNumericAddress) et dont establish() demande le service VPN du système. Ici la JVM lit les adresses
 * et establish() rend un bout d'une paire de sockets locales, lu et écrit par le service ; l'hôte tient l'autre bout
 * ([bout]) : les paquets des autres applis du téléviseur y entrent (une question DNS vers le DNS du VPN, [resoudre]),
 * les réponses du service en sortent. Fermer l'interface ferme le tun.
 */
@Implements(VpnService.Builder::class)
class TunVpn {
    @RealObject private lateinit var reel: VpnService.Builder
    private var adresse: InetAddress? = null
    private var dns: InetAddress? = null

    @Implementation fun addAddress(adresse: String, prefixe: Int): VpnService.Builder =
        reel.addAddress(InetAddress.getByName(adresse).also { this.adresse = it }, prefixe)
    @Implementation fun addRoute(adresse: String, prefixe: Int): VpnService.Builder = reel.addRoute(InetAddress.getByName(adresse), prefixe)
    @Implementation fun addDnsServer(adresse: String): VpnService.Builder = reel.addDnsServer(InetAddress.getByName(adresse).also { dns = it })
    @Implementation fun establish(): ParcelFileDescriptor {
        val serveur = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(null)
        val chemin = serveur.localAddress as UnixDomainSocketAddress
        val hote = SocketChannel.open(chemin).apply { configureBlocking(false) }
        val tun = serveur.accept()
        bout = hote
        serveur.close(); Files.deleteIfExists(chemin.path)
        reseau = adresse to dns
        val fd = descripteur(tun)
        // Fermée, l'interface disparaît des deux côtés ; shutdownInput réveille le fil du service bloqué dans sa lecture.
        return object : ParcelFileDescriptor(fd) {
            override fun getFileDescriptor() = fd
            override fun close() { tun.shutdownInput(); tun.close(); hote.close(); super.close() }
        }
    }

    /** VpnService.protect(DatagramSocket) d'Android pour une appli VPN : la socket sort hors du VPN (true). Sous la JVM
     *  aucune socket ne passe par le tun : il n'y a rien à faire, là où Robolectric lève (DatagramSocket.getFileDescriptor$). */
    @Implements(VpnService::class)
    class Protection : ShadowVpnService() {
        @Implementation fun protect(socket: DatagramSocket): Boolean = true
    }

    companion object {
        /** Le bout de l'hôte du dernier tun établi, et les adresses de l'interface et de son DNS. */
        @Volatile var bout: SocketChannel? = null
        private var reseau: Pair<InetAddress?, InetAddress?> = null to null

        /** Le descripteur de la socket (champ fd de sun.nio.ch, fermé à la réflexion : lu par Unsafe). */
        private fun descripteur(c: SocketChannel): FileDescriptor {
            val u = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as Unsafe
            return u.getObject(c, u.objectFieldOffset(c.javaClass.getDeclaredField("fd"))) as FileDescriptor
        }

        /**
         * Ce qu'une autre appli reçoit quand elle cherche [nom] par le VPN : sa question DNS (type A) part en paquet
         * IPv4/UDP de l'adresse de l'interface vers le DNS du VPN, port 53 ; la réponse relue donne la première adresse A,
         * « NXDOMAIN » si le nom n'existe pas, null sans tun ou sans réponse en [ms] ms.
         */
        fun resoudre(nom: String, ms: Long = 8000): String? {
            val c = bout?.takeIf { it.isOpen } ?: return null
            val (src, dst) = reseau
            val q = nom.trimEnd('.').split('.').flatMap { listOf(it.length.toByte()) + it.toByteArray().toList() }.toByteArray()
            val dnsQ = byteArrayOf(0x4d, 0x54, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0) + q + byteArrayOf(0, 0, 1, 0, 1)
            val p = ByteBuffer.allocate(28 + dnsQ.size).put(0x45).put(0).putShort((28 + dnsQ.size).toShort()).putInt(0)
                .put(64).put(17).putShort(0).put(src!!.address).put(dst!!.address)
                .putShort(40053.toShort()).putShort(53).putShort((8 + dnsQ.size).toShort()).putShort(0).put(dnsQ)
            c.write(p.flip())
            val r = ByteBuffer.allocate(4000)
            Selector.open().use { s ->
                c.register(s, SelectionKey.OP_READ)
                while (r.position() < 4 || r.position() < r.getShort(2).toInt() and 0xFFFF) {
                    if (s.select(ms) == 0 || c.read(r) < 0) return null
                    s.selectedKeys().clear()
                }
            }
            val d = r.array().copyOfRange((r.get(0).toInt() and 0x0F) * 4 + 8, r.position())
            fun n(i: Int) = (d[i].toInt() and 0xFF) shl 8 or (d[i + 1].toInt() and 0xFF)
            if (d[3].toInt() and 0x0F == 3) return "NXDOMAIN"
            var i = 12
            while (d[i].toInt() != 0) i += (d[i].toInt() and 0xFF) + 1
            i += 5
            repeat(n(6)) {
                if (d[i].toInt() and 0xC0 == 0xC0) i += 2 else { while (d[i].toInt() != 0) i += (d[i].toInt() and 0xFF) + 1; i++ }
                if (n(i) == 1 && n(i + 8) == 4) return InetAddress.getByAddress(d.copyOfRange(i + 10, i + 14)).hostAddress
                i += 10 + n(i + 8)
            }
            return "aucune adresse"
        }
    }
}
