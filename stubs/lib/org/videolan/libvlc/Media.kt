// Stand-in (stub) for libVLC's org.videolan.libvlc.Media (libvlc-all): a media made from a URL.
// parseAsync really opens the URL on a background thread (a dead link fails as it would) and
// reads the tracks that the stream's MPEG-TS tables declare; nothing is decoded.
package org.videolan.libvlc

import android.net.Uri
import android.os.Handler
import android.os.Looper
import org.videolan.libvlc.interfaces.IMedia
import java.io.InputStream

class Media(vlc: LibVLC?, val uri: Uri) : IMedia {
    private val h = Handler(Looper.getMainLooper())
    private var refs = 1
    private var ecouteur: IMedia.EventListener? = null
    @Volatile private var pistes: List<IMedia.Track> = emptyList()
    @Volatile private var flux: InputStream? = null
    @Volatile internal var statsLues: IMedia.Stats? = null
    /** Durée en ms que le média a déclarée à son ouverture (0 : inconnue, un direct). */
    @Volatile internal var duree = 0L

    @Volatile var isReleased = false
        private set
    var hwDecoderEnabled = false
        private set

    val trackCount: Int get() = pistes.size

    fun getTrack(idx: Int): IMedia.Track? = pistes.getOrNull(idx)

    /** Statistiques de la lecture en cours de ce média (null tant qu'un lecteur ne l'a pas ouvert). */
    val stats: IMedia.Stats? get() = statsLues

    internal fun pistesLues(l: List<IMedia.Track>) { pistes = l }

    fun setHWDecoderEnabled(enabled: Boolean, force: Boolean) { hwDecoderEnabled = enabled }

    @Synchronized fun setEventListener(l: IMedia.EventListener?) { ecouteur = l }

    private fun envoyer(e: IMedia.Event) {
        h.post {
            val l = synchronized(this) { if (isReleased) null else ecouteur }
            l?.onEvent(e)
        }
    }

    /**
     * Analyse en tâche de fond : ouvre l'URL, lit le début du flux et ses pistes, puis envoie
     * ParsedChanged avec Done, Failed (lien mort, flux illisible), Timeout ou Skipped (réseau
     * non demandé pour une URL réseau).
     */
    fun parseAsync(flags: Int, timeout: Int): Boolean {
        if (isReleased) return false
        val reseau = uri.scheme?.lowercase() in setOf("http", "https")
        if (reseau && flags and IMedia.Parse.ParseNetwork == 0) {
            envoyer(IMedia.Event(IMedia.Event.ParsedChanged, IMedia.ParsedStatus.Skipped))
            return true
        }
        val delai = if (timeout > 0) timeout else 10_000
        val fini = java.util.concurrent.atomic.AtomicBoolean(false)
        fun fin(statut: Int) { if (fini.compareAndSet(false, true)) envoyer(IMedia.Event(IMedia.Event.ParsedChanged, statut)) }
        Thread({
            try {
                val f = FluxVlc.ouvrir(uri, delai).also { flux = it }
                val lecteur = FluxVlc.Lecteur()
                val b = ByteArray(16384)
                var lus = 0
                // Les tables PAT/PMT se répètent : 256 Ko suffisent à les voir.
                while (lecteur.pistes == null && lecteur.ts && lus < 262_144 && !isReleased) {
                    val n = f.read(b)
                    if (n < 0) break
                    lecteur.lire(b, n); lus += n
                }
                f.close()
                if (lus == 0) fin(IMedia.ParsedStatus.Failed)
                else { pistesLues(lecteur.pistes ?: emptyList()); fin(IMedia.ParsedStatus.Done) }
            } catch (_: Exception) {
                fin(IMedia.ParsedStatus.Failed)
            }
        }, "vlc-analyse").apply { isDaemon = true }.start()
        h.postDelayed({ if (!fini.get()) { runCatching { flux?.close() }; fin(IMedia.ParsedStatus.Timeout) } }, delai.toLong())
        return true
    }

    @Synchronized internal fun retain() { if (!isReleased) refs++ }

    @Synchronized fun release() {
        if (isReleased) return
        if (--refs > 0) return
        isReleased = true
        ecouteur = null
        runCatching { flux?.close() }
    }
}
