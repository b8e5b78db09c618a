// Part of the stand-in (stub) for libVLC (libvlc-all): what the stand-in Media and MediaPlayer
// share instead of VLC's access and demux modules. It opens a media's URL and reads an MPEG-TS as
// it goes by: the tracks its PAT/PMT declare and the counts of its packets. Nothing is decoded.
package org.videolan.libvlc

import android.net.Uri
import org.videolan.libvlc.interfaces.IMedia
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

internal object FluxVlc {
    /** Ouvre l'URL du média ; une erreur HTTP ou réseau lève IOException, comme un lien mort. [duree] reçoit
     *  la durée que le média déclare (X-Content-Duration, en secondes), comme VLC la lit dans un fichier. */
    fun ouvrir(uri: Uri, delaiMs: Int, duree: (Long) -> Unit = {}): InputStream {
        return when (uri.scheme?.lowercase()) {
            "http", "https" -> {
                val c = URL(uri.toString()).openConnection() as HttpURLConnection
                c.connectTimeout = delaiMs
                c.readTimeout = delaiMs
                c.instanceFollowRedirects = true
                c.setRequestProperty("User-Agent", "VLC/3.0.20 LibVLC/3.0.20")
                val code = c.responseCode
                if (code >= 400) { c.disconnect(); throw IOException("HTTP $code") }
                c.getHeaderField("X-Content-Duration")?.toDoubleOrNull()?.let { duree((it * 1000).toLong()) }
                c.inputStream
            }
            "file", null -> FileInputStream(File(uri.path ?: throw IOException("chemin absent")))
            else -> throw IOException("accès non pris en charge : ${uri.scheme}")
        }
    }

    /** Lit un MPEG-TS paquet par paquet (188 octets) : pistes de la PMT et compteurs. */
    class Lecteur {
        private val paquet = ByteArray(188)
        private var rempli = 0
        private var paquets = 0
        private var hors = 0
        private var pmtPid = -1
        private val types = LinkedHashMap<Int, IMedia.Track>()
        private val cc = HashMap<Int, Int>()
        var pistes: List<IMedia.Track>? = null
            private set
        var video = 0; private set
        var audio = 0; private set
        var corrompus = 0; private set
        var discontinuites = 0; private set
        /** Faux si les octets ne sont pas un MPEG-TS (aucune piste n'est alors déclarée). */
        var ts = true; private set

        fun lire(b: ByteArray, n: Int) {
            var i = 0
            while (i < n && ts) {
                if (rempli == 0 && b[i] != 0x47.toByte()) {
                    // Resynchronisation sur l'octet 0x47 ; un début sans synchro n'est pas du TS.
                    if (paquets == 0 && ++hors > 4096) ts = false
                    i++; continue
                }
                val k = minOf(188 - rempli, n - i)
                System.arraycopy(b, i, paquet, rempli, k)
                rempli += k; i += k
                if (rempli == 188) { rempli = 0; paquets++; paquet() }
            }
        }

        private fun u(i: Int) = paquet[i].toInt() and 0xFF

        private fun paquet() {
            if (u(1) and 0x80 != 0) { corrompus++; return }
            val pusi = u(1) and 0x40 != 0
            val pid = ((u(1) and 0x1F) shl 8) or u(2)
            val afc = (u(3) shr 4) and 3
            if (afc and 1 != 0) {
                val c = u(3) and 0xF
                cc.put(pid, c)?.let { p -> if (c != (p + 1) and 0xF && c != p) discontinuites++ }
            }
            var o = 4
            if (afc and 2 != 0) o += 1 + u(4)
            if (afc and 1 == 0 || o >= 188) return
            if (pid == 0 && pusi) pat(o + 1 + u(o))
            else if (pid == pmtPid && pusi && pistes == null) pmt(o + 1 + u(o))
            else if (pusi) when (types[pid]) {
                is IMedia.VideoTrack -> video++
                is IMedia.AudioTrack -> audio++
                else -> {}
            }
        }

        private fun pat(s: Int) {
            if (s + 8 > 188 || u(s) != 0) return
            val fin = minOf(188 - 4, s + 3 + (((u(s + 1) and 0xF) shl 8) or u(s + 2)) - 4)
            var p = s + 8
            while (p + 4 <= fin) {
                val prog = (u(p) shl 8) or u(p + 1)
                if (prog != 0) { pmtPid = ((u(p + 2) and 0x1F) shl 8) or u(p + 3); return }
                p += 4
            }
        }

        private fun pmt(s: Int) {
            if (s + 12 > 188 || u(s) != 2) return
            val fin = minOf(188 - 4, s + 3 + (((u(s + 1) and 0xF) shl 8) or u(s + 2)) - 4)
            var p = s + 12 + (((u(s + 10) and 0xF) shl 8) or u(s + 11))
            while (p + 5 <= fin) {
                val st = u(p)
                val pid = ((u(p + 1) and 0x1F) shl 8) or u(p + 2)
                val l = ((u(p + 3) and 0xF) shl 8) or u(p + 4)
                var langue: String? = null
                var prive: String? = null
                var d = p + 5
                while (d + 2 <= minOf(p + 5 + l, fin)) {
                    val tag = u(d); val dl = u(d + 1)
                    when (tag) {
                        0x0A, 0x59, 0x56 -> if (dl >= 3 && d + 5 <= fin) langue = String(paquet, d + 2, 3, Charsets.ISO_8859_1)
                    }
                    when (tag) {
                        0x6A -> prive = "a52 "; 0x7A -> prive = "eac3"; 0x7B -> prive = "dts "
                        0x59 -> prive = "dvbs"; 0x56 -> prive = "telx"
                    }
                    d += 2 + dl
                }
                piste(st, pid, langue, prive)?.let { types[pid] = it }
                p += 5 + l
            }
            pistes = types.values.toList()
        }

        private fun piste(st: Int, pid: Int, langue: String?, prive: String?): IMedia.Track? = when (st) {
            0x01, 0x02 -> IMedia.VideoTrack(pid, "mpgv", langue, null, 0, 0, 0, 0)
            0x10 -> IMedia.VideoTrack(pid, "mp4v", langue, null, 0, 0, 0, 0)
            0x1B -> IMedia.VideoTrack(pid, "h264", langue, null, 0, 0, 0, 0)
            0x24 -> IMedia.VideoTrack(pid, "hevc", langue, null, 0, 0, 0, 0)
            0x03, 0x04 -> IMedia.AudioTrack(pid, "mpga", langue, null, 0, 0)
            0x0F, 0x11 -> IMedia.AudioTrack(pid, "mp4a", langue, null, 0, 0)
            0x81 -> IMedia.AudioTrack(pid, "a52 ", langue, null, 0, 0)
            0x87 -> IMedia.AudioTrack(pid, "eac3", langue, null, 0, 0)
            0x06 -> when (prive) {
                "a52 ", "eac3", "dts " -> IMedia.AudioTrack(pid, prive, langue, null, 0, 0)
                "dvbs", "telx" -> IMedia.SubtitleTrack(pid, prive, langue, null, null)
                else -> null
            }
            else -> null
        }
    }
}
