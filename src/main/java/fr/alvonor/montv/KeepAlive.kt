package fr.alvonor.montv

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.util.Log

/**
 * Garde l'enceinte Bluetooth éveillée : tant qu'une enceinte Bluetooth est la sortie et que
 * l'option est active (téléviseur seulement), un flux silencieux est joué en continu.
 */
object KeepAlive {

    private const val TAG = "MonTVDiag"
    private const val CLE = "btKeepAlive"
    private const val FREQ = 44_100

    @Volatile private var fil: Thread? = null

    private fun prefs(c: Context) = c.applicationContext.getSharedPreferences("montv", Context.MODE_PRIVATE)

    /** Option « garder l'enceinte éveillée » (désactivée par défaut). */
    fun enabled(c: Context): Boolean = prefs(c).getBoolean(CLE, false)

    fun setEnabled(c: Context, v: Boolean) {
        prefs(c).edit().putBoolean(CLE, v).apply()
        update(c)
    }

    /** Démarre ou arrête le flux silencieux selon l'option et la sortie audio actuelle. */
    @Synchronized
    fun update(c: Context) {
        val voulu = try {
            Device.isTv(c) && enabled(c) && AudioOut.mediaRoute(c)?.first in AudioOut.BT
        } catch (_: Throwable) { false }
        val actif = fil?.isAlive == true
        if (voulu && !actif) demarrer()
        else if (!voulu && actif) { fil?.interrupt(); fil = null }
    }

    private fun demarrer() {
        val t = Thread {
            var track: AudioTrack? = null
            try {
                val taille = AudioTrack.getMinBufferSize(FREQ, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
                    .coerceAtLeast(FREQ / 5)
                track = AudioTrack.Builder()
                    .setAudioAttributes(AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                    .setAudioFormat(AudioFormat.Builder().setSampleRate(FREQ)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                    .setBufferSizeInBytes(taille).setTransferMode(AudioTrack.MODE_STREAM).build()
                track.play()
                Log.i(TAG, "Garde de l'enceinte : flux silencieux démarré")
                // Silence : des zéros écrits en continu ; l'écriture bloquante rythme la boucle.
                val silence = ShortArray(taille / 2)
                while (!Thread.currentThread().isInterrupted) {
                    if (track.write(silence, 0, silence.size) < 0) break
                }
            } catch (_: Throwable) {
            } finally {
                try { track?.stop() } catch (_: Throwable) {}
                try { track?.release() } catch (_: Throwable) {}
                Log.i(TAG, "Garde de l'enceinte : flux silencieux arrêté")
            }
        }
        t.name = "garde-enceinte"; t.isDaemon = true; t.priority = Thread.MIN_PRIORITY
        fil = t
        t.start()
    }
}
