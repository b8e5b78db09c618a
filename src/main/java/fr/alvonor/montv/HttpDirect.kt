/*
 * Makes one blocking HTTP call on a direct connection that bypasses any proxy, and returns its
 * status, headers and body as a Reponse. The Annulation is checked before connecting and after
 * each chunk read, and the body is capped at MAX_CORPS. When no Content-Encoding is set and the
 * byte count differs from Content-Length, it throws IOException instead of returning a partial
 * body. The connection is disconnected in the finally block on every path.
 */
package fr.alvonor.montv

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import java.util.HashMap
import java.util.Locale

object HttpDirect {
    fun appeler(
        methode: String,
        url: String,
        entetes: Map<String, String>,
        corps: ByteArray?,
        connexionMs: Int,
        lectureMs: Int,
        annul: Annulation,
    ): Reponse {
        annul.verifier()
        val conn = URL(url).openConnection(Proxy.NO_PROXY) as HttpURLConnection
        try {
            conn.requestMethod = methode
            conn.connectTimeout = connexionMs
            conn.readTimeout = lectureMs
            conn.useCaches = false
            // Redirects are not followed, so a 3xx reaches the caller as its own status.
            conn.instanceFollowRedirects = false
            entetes.forEach { (k, v) -> conn.setRequestProperty(k, v) }
            corps?.let {
                conn.doOutput = true
                conn.outputStream.use { o -> o.write(it) }
            }
            val status = conn.responseCode
            val attendu = conn.getHeaderField("Content-Length")?.toLongOrNull()
            // Statuses of 400 and above read errorStream; if the stream is null, the body is
            // empty.
            val octets = (if (status >= 400) conn.errorStream else conn.inputStream)?.use {
                lireTout(it, annul)
            } ?: ByteArray(0)
            // Vérifie la frontière du corps, au lieu de traiter un transfert
            // tronqué comme un JSON/paquet partiellement valide.
            if (
                attendu != null &&
                attendu != octets.size.toLong() &&
                conn.getHeaderField("Content-Encoding") == null
            ) {
                throw IOException("corps tronque")
            }
            val headers = HashMap<String, String>()
            // Header names are lowercased, and a repeated header keeps only its last value; the
            // null key of the status line is skipped.
            conn.headerFields.forEach { (k, v) ->
                if (k != null && v.isNotEmpty()) headers[k.lowercase(Locale.ROOT)] = v.last()
            }
            return Reponse(status, headers, octets)
        } finally {
            conn.disconnect()
        }
    }

    const val MAX_CORPS = 64L * 1024L * 1024L

    private fun lireTout(f: InputStream, annul: Annulation): ByteArray {
        val o = ByteArrayOutputStream()
        val b = ByteArray(16 * 1024)
        while (true) {
            val n = f.read(b)
            if (n < 0) break
            o.write(b, 0, n)
            // The size is checked after each write, so the buffer can exceed MAX_CORPS by up to
            // one 16 KiB chunk before SyncErreur is thrown.
            if (o.size() > MAX_CORPS) throw SyncErreur(Genre.INTEGRITE, "corps-trop-gros")
            annul.verifier()
        }
        return o.toByteArray()
    }
}
