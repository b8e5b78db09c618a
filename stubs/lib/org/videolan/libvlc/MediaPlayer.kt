// Stand-in (stub) for libVLC's org.videolan.libvlc.MediaPlayer (libvlc-all). It draws and decodes
// nothing: play() opens the media's URL on a background thread (a dead link ends in
// EncounteredError), reads the stream as it comes, reports Opening, Playing, TimeChanged,
// EndReached (end of the stream), Paused and Stopped on the main thread, and keeps time by the
// clock while it plays. Tracks are those the stream's MPEG-TS tables declare; the length is the one
// the media declares when opened.
package org.videolan.libvlc

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import org.videolan.libvlc.interfaces.AbstractVLCEvent
import org.videolan.libvlc.interfaces.IMedia
import org.videolan.libvlc.util.VLCVideoLayout
import java.io.InputStream

class MediaPlayer(private val vlc: LibVLC?) {
    class Event(type: Int, val timeChanged: Long = 0L) : AbstractVLCEvent(type) {
        companion object {
            const val Opening = 0x102
            const val Buffering = 0x103
            const val Playing = 0x104
            const val Paused = 0x105
            const val Stopped = 0x106
            const val EndReached = 0x109
            const val EncounteredError = 0x10a
            const val TimeChanged = 0x10b
        }
    }

    fun interface EventListener {
        fun onEvent(event: Event)
    }

    /** Piste proposée par le lecteur (id = PID du flux, -1 = désactivée). */
    class TrackDescription(val id: Int, val name: String)

    private enum class Etat { ARRET, OUVERTURE, LECTURE, PAUSE, FIN, ERREUR }

    private val h = Handler(Looper.getMainLooper())
    private val verrou = Object()
    private var etat = Etat.ARRET
    private var generation = 0
    private var flux: InputStream? = null
    private var ecouteur: EventListener? = null
    private var decalage = 0L
    private var depuis = 0L
    private var pisteAudio = -1
    private var pisteSpu = -1
    private var vues: VLCVideoLayout? = null

    // Écoute des branchements audio (HDMI) : coupée par réflexion côté appli (VlcArret).
    private var mListenAudioPlug = true

    private fun registerAudioPlug(on: Boolean) { mListenAudioPlug = on }

    var isReleased = false
        private set
    var volume = 100
        private set
    var audioDelay = 0L
        private set

    var media: Media? = null
        set(m) {
            if (m === field) return
            stop()
            m?.retain()
            field?.release()
            field = m
        }

    val isPlaying: Boolean get() = synchronized(verrou) { etat == Etat.LECTURE }

    /** Position en ms : avance avec l'horloge pendant la lecture ; modifiable (reprise). */
    var time: Long
        get() = synchronized(verrou) { if (etat == Etat.LECTURE) decalage + (SystemClock.elapsedRealtime() - depuis) else decalage }
        set(t) = synchronized(verrou) { decalage = maxOf(0L, t); depuis = SystemClock.elapsedRealtime() }

    /** Durée que le média déclare ; 0 pour un flux lu au fil de l'eau qui n'en déclare pas. */
    val length: Long get() = media?.duree ?: 0L

    fun setEventListener(l: EventListener?) { synchronized(verrou) { ecouteur = l } }

    fun attachViews(layout: VLCVideoLayout, displayManager: Any?, subtitles: Boolean, textureView: Boolean) { vues = layout }

    fun detachViews() { vues = null }

    fun setVolume(v: Int): Int { volume = v.coerceIn(0, 200); return 0 }

    /** Décalage audio en µs. */
    fun setAudioDelay(d: Long): Boolean { audioDelay = d; return true }

    private fun pistes(type: Int): List<IMedia.Track> {
        val m = media ?: return emptyList()
        return (0 until m.trackCount).mapNotNull { m.getTrack(it) }.filter { it.type == type }
    }

    private fun descriptions(type: Int): Array<TrackDescription>? {
        val l = pistes(type)
        if (l.isEmpty()) return null
        return (listOf(TrackDescription(-1, "Désactiver")) +
            l.mapIndexed { i, t -> TrackDescription(t.id, "Piste ${i + 1}" + (t.language?.let { " - [$it]" } ?: "")) }).toTypedArray()
    }

    val audioTracks: Array<TrackDescription>? get() = descriptions(IMedia.Track.Type.Audio)
    val audioTrack: Int get() = pisteAudio
    fun setAudioTrack(id: Int): Boolean =
        (id == -1 || pistes(IMedia.Track.Type.Audio).any { it.id == id }).also { if (it) pisteAudio = id }

    val spuTracks: Array<TrackDescription>? get() = descriptions(IMedia.Track.Type.Text)
    val spuTrack: Int get() = pisteSpu
    fun setSpuTrack(id: Int): Boolean =
        (id == -1 || pistes(IMedia.Track.Type.Text).any { it.id == id }).also { if (it) pisteSpu = id }

    private fun envoyer(e: Event) {
        h.post {
            val l = synchronized(verrou) { if (isReleased) null else ecouteur }
            l?.onEvent(e)
        }
    }

    fun play() {
        val m = media ?: return
        val g: Int
        synchronized(verrou) {
            if (isReleased) return
            when (etat) {
                Etat.OUVERTURE, Etat.LECTURE -> return
                Etat.PAUSE -> {
                    etat = Etat.LECTURE; depuis = SystemClock.elapsedRealtime(); verrou.notifyAll()
                    envoyer(Event(Event.Playing))
                    return
                }
                else -> { etat = Etat.OUVERTURE; decalage = 0L; g = ++generation }
            }
        }
        envoyer(Event(Event.Opening))
        Thread({ lire(g, m) }, "vlc-lecture").apply { isDaemon = true }.start()
    }

    fun pause() {
        synchronized(verrou) {
            if (etat != Etat.LECTURE) return
            decalage += SystemClock.elapsedRealtime() - depuis
            etat = Etat.PAUSE
        }
        envoyer(Event(Event.Paused))
    }

    fun stop() {
        val f: InputStream?
        synchronized(verrou) {
            if (etat == Etat.ARRET) return
            generation++
            etat = Etat.ARRET
            decalage = 0L
            f = flux; flux = null
            verrou.notifyAll()
        }
        runCatching { f?.close() }
        envoyer(Event(Event.Stopped))
    }

    fun release() {
        stop()
        synchronized(verrou) { isReleased = true; ecouteur = null }
        media = null
        vues = null
    }

    private fun encore(g: Int) = synchronized(verrou) { g == generation }

    /** Fil de lecture : ouverture, pistes, puis octets lus jusqu'à la fin du flux. */
    private fun lire(g: Int, m: Media) {
        var f: InputStream? = null
        try {
            f = FluxVlc.ouvrir(m.uri, 10_000) { m.duree = it }
            synchronized(verrou) { if (g != generation) { f.close(); return }; flux = f }
            val lecteur = FluxVlc.Lecteur()
            val b = ByteArray(16384)
            var lus = 0L
            var enTete = true
            var t0 = 0L
            var dernier = 0L
            while (true) {
                // En pause, le flux n'est plus lu.
                synchronized(verrou) { while (etat == Etat.PAUSE && g == generation) verrou.wait(200) }
                val n = f.read(b)
                if (!encore(g)) return
                if (n < 0) break
                lus += n
                lecteur.lire(b, n)
                // Pistes annoncées avant Playing, dès que la PMT est lue (ou 256 Ko sans table).
                if (enTete && (lecteur.pistes != null || !lecteur.ts || lus >= 262_144)) {
                    enTete = false
                    m.pistesLues(lecteur.pistes ?: emptyList())
                    synchronized(verrou) {
                        if (g != generation) return
                        etat = Etat.LECTURE; depuis = SystemClock.elapsedRealtime()
                    }
                    t0 = SystemClock.elapsedRealtime()
                    envoyer(Event(Event.Playing))
                }
                val now = SystemClock.elapsedRealtime()
                if (!enTete) {
                    val us = maxOf(1L, now - t0) * 1000f
                    m.statsLues = IMedia.Stats(lus, lus / us, lus, lus / us, lecteur.corrompus,
                        lecteur.discontinuites, lecteur.video, lecteur.audio, lecteur.video, 0, lecteur.audio, 0)
                    if (now - dernier >= 250) { dernier = now; envoyer(Event(Event.TimeChanged, time)) }
                }
            }
            synchronized(verrou) {
                if (g != generation) return
                decalage = time; etat = Etat.FIN; flux = null
            }
            // Flux plus court que l'en-tête attendu : il a tout de même été lu.
            if (enTete && lus > 0) { m.pistesLues(lecteur.pistes ?: emptyList()); envoyer(Event(Event.Playing)) }
            envoyer(Event(if (lus > 0) Event.EndReached else Event.EncounteredError))
        } catch (_: Exception) {
            synchronized(verrou) {
                if (g != generation) return
                etat = Etat.ERREUR; flux = null
            }
            envoyer(Event(Event.EncounteredError))
        } finally {
            runCatching { f?.close() }
        }
    }
}
