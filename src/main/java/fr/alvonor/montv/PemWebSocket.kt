/*
 * Opens a WebSocket client connection over TLS, then exchanges frames on it. connecter must run
 * first: it sets up the TLS socket, checks the host name and the 101 handshake, stores the socket
 * and stream, and starts a reader thread and a ping thread. The reader decodes incoming frames,
 * passes text to the listener, answers pings and close frames, and ends through terminer. Each
 * outgoing frame goes through trame, which masks it and writes under a lock. terminer clears
 * ouvert and closes the socket, and only its first call notifies the listener.
 */
package fr.alvonor.montv

import android.util.Base64
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.net.URISyntaxException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import org.json.JSONException

/**
 * Client WebSocket (RFC 6455) au-dessus de TLS, écrit à la main, sans dépendance externe.
 * La poignée de main HTTP/1.1 (« 101 ») et le tramage sont faits par cette classe.
 */
class PemWebSocket(private val url: String, private val ecouteur: Ecouteur) {

    /**
     * onTexte is called on the reader thread. onFerme is called on whichever thread first reaches
     * terminer: the reader, a failing sender, or fermer.
     */
    interface Ecouteur {
        /** Message texte reçu (messages JSON du serveur). */
        @Throws(JSONException::class)
        fun onTexte(t: String)

        /** Connexion fermée (propre ou non). Appelé au plus une fois. */
        fun onFerme(code: Int, raison: String)
    }

    /**
     * This becomes true only after the handshake succeeds. terminer clears it, and the reader and
     * ping loops stop on that.
     */
    @Volatile var ouvert = false
        private set
    /** Octets de charge utile envoyés, toutes trames confondues. */
    @Volatile var octetsEnvoyes = 0L
        private set

    /**
     * socket and sortie stay null until the handshake succeeds. Until then trame throws "fermé".
     */
    private var socket: SSLSocket? = null
    private var sortie: OutputStream? = null
    private val alea = SecureRandom()
    /**
     * Serialises writes, so that frames from callers, the ping thread and the reader's pong or
     * close reply never interleave on the stream.
     */
    private val verrou = Any()
    /**
     * Set under a lock in terminer, so that onFerme is delivered at most once.
     */
    @Volatile private var fermeSignale = false

    /** Ouvre la connexion et démarre la lecture. À appeler hors thread UI. Lève une exception si
     *  la connexion ou la poignée de main échoue. */
    @Throws(IOException::class, URISyntaxException::class, NoSuchAlgorithmException::class)
    fun connecter() {
        val u = URI(url)
        require(u.scheme == "wss") { "wss seulement" }
        val hote = u.host
        // URI.port is -1 when the URL gives no port, so this falls back to 443.
        val port = if (u.port > 0) u.port else 443

        // Socket TLS direct, établi au-dessus d'un socket TCP brut.
        val brut = Socket()
        brut.tcpNoDelay = true
        brut.connect(InetSocketAddress(hote, port), 10000)
        val fabrique = SSLSocketFactory.getDefault() as SSLSocketFactory
        // With autoClose set to true, closing tls also closes the raw socket underneath.
        val tls = fabrique.createSocket(brut, hote, port, true) as SSLSocket
        try {
        // The 15 s read timeout covers only the TLS and HTTP handshakes. It is reset to 0 once
        // they are done.
        tls.soTimeout = 15000
        tls.startHandshake()
        // Vérification du nom d'hôte du certificat.
        if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(hote, tls.session)) {
            tls.close(); throw SecurityException("certificat")
        }

        // Poignée de main WebSocket — le serveur répond par « 101 Switching Protocols »
        val cle = Base64.encodeToString(ByteArray(16).also(alea::nextBytes), Base64.NO_WRAP)
        val chemin = (u.rawPath.takeIf { !it.isNullOrEmpty() } ?: "/") + (u.rawQuery?.let { "?$it" } ?: "")
        val requete = buildString {
            append("GET ").append(chemin).append(" HTTP/1.1\r\n")
            append("Host: ").append(hote).append("\r\n")
            append("Upgrade: websocket\r\n")
            append("Connection: Upgrade\r\n")
            append("Sec-WebSocket-Key: ").append(cle).append("\r\n")
            append("Sec-WebSocket-Version: 13\r\n")
            append("User-Agent: LBC-TV-prise-en-main\r\n")
            append("\r\n")
        }
        val sortieTls = tls.getOutputStream()
        sortieTls.write(requete.toByteArray(Charsets.US_ASCII)); sortieTls.flush()
        // This same buffered stream is handed to the reader thread, so that frame bytes already
        // buffered behind the headers are not lost.
        val entree = DataInputStream(BufferedInputStream(tls.getInputStream(), 65536))

        // Réponse HTTP
        val ligne1 = lireLigne(entree)
        if (!ligne1.startsWith("HTTP/1.1 101")) {
            tls.close(); throw IllegalStateException("réponse " + ligne1.take(40))
        }
        // The expected accept value is the Base64 SHA-1 of the key joined to the fixed GUID from
        // the WebSocket standard.
        val attendu = Base64.encodeToString(
            MessageDigest.getInstance("SHA-1").digest((cle + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray(Charsets.UTF_8)),
            Base64.NO_WRAP)
        var accepte = false
        while (true) {
            val h = lireLigne(entree)
            if (h.isEmpty()) break
            // Header names match case-insensitively. A line with no colon, or one that starts with
            // a colon, is skipped.
            val i = h.indexOf(':')
            if (i > 0 && h.substring(0, i).trim().equals("Sec-WebSocket-Accept", true) &&
                h.substring(i + 1).trim() == attendu) accepte = true
        }
        if (!accepte) { tls.close(); throw SecurityException("poignée de main") }

        // After the handshake, reads block with no timeout; the periodic ping keeps the connection
        // active.
        tls.soTimeout = 0
        socket = tls
        sortie = sortieTls
        ouvert = true
        Thread({ lire(entree) }, "pem-ws-lecture").start()
        // Trame « ping » périodique (toutes les 20 s) pour garder la connexion vivante.
        Thread({
            while (ouvert) {
                // An interrupt ends the thread. Otherwise it exits up to 20 s after ouvert goes
                // false.
                try { Thread.sleep(20000) } catch (e: InterruptedException) { return@Thread }
                // Send errors are ignored here; a dead connection is detected by the reader or by
                // the next send.
                if (ouvert) { try { trame(0x9, ByteArray(0)) } catch (e: Exception) { } }
            }
        }, "pem-ws-ping").start()
        } catch (e: Exception) {
            // On any failure the TLS socket, and with it the raw one, is closed before the
            // exception is passed on.
            try { tls.close() } catch (x: Exception) { }
            throw e
        }
    }

    /** Lit une ligne d'en-tête HTTP (jusqu'à LF, CR ignorés). */
    private fun lireLigne(i: DataInputStream): String {
        val sb = StringBuilder()
        while (true) {
            val c = i.read()
            // The stream ended before a line feed arrived.
            if (c < 0) throw EOFException()
            if (c == '\n'.code) break
            if (c != '\r'.code) sb.append(c.toChar())
            // Stops an endless header line once it passes 8192 characters.
            if (sb.length > 8192) throw IllegalStateException("ligne")
        }
        return sb.toString()
    }

    // --- Lecture / trames -----------------------------------------------------------

    private fun lire(i: DataInputStream) {
        // The code defaults to 1006, abnormal closure. Only a received close frame replaces it.
        var code = 1006; var raison = ""; val frag = ByteArrayOutputStream(); var opFrag = 0
        try {
            while (ouvert) {
                val b0 = i.readUnsignedByte()
                val b1 = i.readUnsignedByte()
                val fin = (b0 and 0x80) != 0
                val op = b0 and 0x0F
                // A 7-bit value of 126 means a 2-byte length follows, and 127 means an 8-byte one.
                // readLong is signed, so a huge length comes out negative and is rejected below.
                var len = (b1 and 0x7F).toLong()
                len = when (len) {
                    126L -> i.readUnsignedShort().toLong()
                    127L -> i.readLong()
                    else -> len
                }
                // The length is capped at 4,000,000 before the payload buffer is allocated.
                if (len < 0 || len > 4_000_000) throw IllegalStateException("trame trop grande")
                val masque = if ((b1 and 0x80) != 0) ByteArray(4).also { i.readFully(it) } else null
                val charge = ByteArray(len.toInt())
                i.readFully(charge)
                // k and 3 equals k mod 4, so the 4 mask bytes repeat over the payload.
                if (masque != null) for (k in charge.indices) charge[k] = (charge[k].toInt() xor masque[k and 3].toInt()).toByte()
                when (op) {
                    // Continuation data is buffered, and delivered only on the final frame of a
                    // message that began as text.
                    0x0 -> { frag.write(charge); if (fin && opFrag == 1) ecouteur.onTexte(frag.toString("UTF-8")) }
                    0x1, 0x2 -> {
                        // An unfragmented binary frame is read and dropped.
                        if (fin) { if (op == 1) ecouteur.onTexte(String(charge, Charsets.UTF_8)) }
                        else { frag.reset(); frag.write(charge); opFrag = op }
                    }
                    // The pong echoes the ping's payload.
                    0x9 -> try { trame(0xA, charge) } catch (e: Exception) { /* toléré */ }   // ping => pong
                    0xA -> { /* pong */ }
                    0x8 -> {
                        // The status is big-endian: bytes 0x03 0xE8 give 1000. A close frame with
                        // no status gives 1005.
                        if (charge.size >= 2) { code = ((charge[0].toInt() and 0xFF) shl 8) or (charge[1].toInt() and 0xFF)
                            raison = String(charge, 2, charge.size - 2, Charsets.UTF_8) } else code = 1005
                        // Only the status bytes are echoed back, with no reason text.
                        try { trame(0x8, charge.copyOf(minOf(2, charge.size))) } catch (e: Exception) { /* réponse de fermeture tolérée */ }
                        break
                    }
                }
            }
        } catch (e: Exception) {
            // Any read or decode error reports 1006, even after a partial frame.
            code = 1006
        }
        terminer(code, raison)
    }

    /**
     * This can run on the reader, on a sender or in fermer. Closing the socket unblocks a pending
     * read in lire.
     */
    private fun terminer(code: Int, raison: String) {
        ouvert = false
        try { socket?.close() } catch (e: Exception) { /* toléré */ }
        // The check and the set happen together under the lock, so if two threads race only the
        // first gets true.
        val premier = synchronized(this) { val p = !fermeSignale; fermeSignale = true; p }
        if (premier) { try { ecouteur.onFerme(code, raison) } catch (e: Exception) { /* toléré */ } }
    }

    /** Envoie une trame masquée (client => serveur) ; « prefixe » placé avant la charge si fourni. */
    @Throws(IOException::class)
    private fun trame(op: Int, d: ByteArray, prefixe: ByteArray? = null) {
        val total = d.size + (prefixe?.size ?: 0)
        val entete = ByteArrayOutputStream(14)
        // FIN is always set, so each call sends one unfragmented frame.
        entete.write(0x80 or op)
        when {
            // A total of 100 gives one byte, 0x80|100. A total of 300 gives 0xFE, 0x01, 0x2C.
            // Anything from 65536 up uses 8 length bytes. The 0x80 bit marks the frame as masked.
            total < 126 -> entete.write(0x80 or total)
            total < 65536 -> { entete.write(0x80 or 126); entete.write(total ushr 8); entete.write(total and 0xFF) }
            else -> { entete.write(0x80 or 127); for (k in 7 downTo 0) entete.write(((total.toLong() ushr (k * 8)) and 0xFF).toInt()) }
        }
        // A new random mask is drawn for each frame.
        val masque = ByteArray(4).also(alea::nextBytes)
        entete.write(masque)
        val charge = ByteArray(total)
        var k = 0
        // k runs on from the prefix into d, so the mask treats both as one payload.
        if (prefixe != null) for (b in prefixe) { charge[k] = (b.toInt() xor masque[k and 3].toInt()).toByte(); k++ }
        for (b in d) { charge[k] = (b.toInt() xor masque[k and 3].toInt()).toByte(); k++ }
        synchronized(verrou) {
            val s = sortie ?: throw IllegalStateException("fermé")
            s.write(entete.toByteArray()); s.write(charge); s.flush()
            // Counts payload bytes only, including those of pings, pongs and close frames.
            octetsEnvoyes += total
        }
    }

    /** Envoie un message texte. */
    fun envoyerTexte(t: String): Boolean = try {
        // Returns false when already closed. A send error closes the connection with 1006 and also
        // returns false.
        if (ouvert) { trame(0x1, t.toByteArray(Charsets.UTF_8)); true } else false
    } catch (e: Exception) { terminer(1006, ""); false }

    /** Envoie une trame binaire : l'en-tête puis la charge, en une seule trame. */
    fun envoyerBinaire(entete: ByteArray, d: ByteArray): Boolean = try {
        // entete is sent inside the payload, before d.
        if (ouvert) { trame(0x2, d, entete); true } else false
    } catch (e: Exception) { terminer(1006, ""); false }

    /** Ferme avec un code (1000 = normale). Tolère une connexion morte. */
    fun fermer(code: Int = 1000) {
        // Does nothing once the connection is closed, so repeated calls are harmless.
        if (!ouvert) return
        // The code is sent big-endian: 1000 becomes 0x03 0xE8.
        try { trame(0x8, byteArrayOf((code ushr 8).toByte(), (code and 0xFF).toByte())) } catch (e: Exception) { /* ignoré */ }
        // Closes right away with reason "local", without waiting for the server's close reply.
        terminer(code, "local")
    }
}
