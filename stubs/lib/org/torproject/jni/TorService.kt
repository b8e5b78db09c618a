// Stand-in for tor-android's TorService (org.torproject.jni): no native Tor on a JVM. It starts as a bound
// service, broadcasts its status on org.torproject.android.intent.action.STATUS (locally, as the app listens)
// and offers a local SOCKS5 port that connects onward directly, without Tor's circuits.
package org.torproject.jni

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

class TorService : Service() {
    inner class LocalBinder : Binder() { val service: TorService get() = this@TorService }

    @Volatile var socksPort = 0
        private set
    private var serveur: ServerSocket? = null

    override fun onBind(intent: Intent?): IBinder = LocalBinder()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (serveur == null) {
            statut("STARTING")
            val s = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).also { serveur = it }
            socksPort = s.localPort
            thread(isDaemon = true, name = "tor-socks") {
                while (!s.isClosed) try { val c = s.accept(); thread(isDaemon = true) { socks(c) } } catch (_: Exception) {}
            }
            statut("ON")
        }
        return START_STICKY
    }

    override fun onDestroy() {
        serveur?.close(); serveur = null; socksPort = 0
        statut("OFF")
        super.onDestroy()
    }

    private fun statut(s: String) = LocalBroadcastManager.getInstance(this)
        .sendBroadcast(Intent(ACTION_STATUS).putExtra(EXTRA_STATUS, s))

    /** SOCKS5 without authentication, CONNECT only (RFC 1928). */
    private fun socks(c: Socket) { c.use { socks5(c) } }

    private fun socks5(c: Socket) {
        val i = DataInputStream(c.getInputStream()); val o = c.getOutputStream()
        if (i.readUnsignedByte() != 5) return
        i.skipBytes(i.readUnsignedByte()); o.write(byteArrayOf(5, 0))
        val ver = i.readUnsignedByte(); val cmd = i.readUnsignedByte(); i.readUnsignedByte()
        val hote = when (i.readUnsignedByte()) {
            1 -> InetAddress.getByAddress(ByteArray(4).also { i.readFully(it) }).hostAddress
            3 -> String(ByteArray(i.readUnsignedByte()).also { i.readFully(it) })
            4 -> InetAddress.getByAddress(ByteArray(16).also { i.readFully(it) }).hostAddress
            else -> return
        }
        val port = i.readUnsignedShort()
        val cible = if (ver == 5 && cmd == 1) runCatching { Socket(hote, port) }.getOrNull() else null
        o.write(byteArrayOf(5, if (cible == null) 5 else 0, 0, 1, 0, 0, 0, 0, 0, 0)); o.flush()
        if (cible == null) return
        cible.use { t ->
            thread(isDaemon = true) { copier(t.getInputStream(), o); runCatching { c.shutdownOutput() } }
            copier(i, t.getOutputStream()); runCatching { t.shutdownOutput() }
        }
    }

    private fun copier(de: InputStream, vers: OutputStream) = runCatching { de.copyTo(vers); vers.flush() }

    companion object {
        const val ACTION_STATUS = "org.torproject.android.intent.action.STATUS"
        const val EXTRA_STATUS = "org.torproject.android.intent.extra.STATUS"
    }
}
