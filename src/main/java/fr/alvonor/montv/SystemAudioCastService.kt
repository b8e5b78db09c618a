/*
 * Runs as a foreground service that turns a media projection grant, carried in the start Intent,
 * into an AudioRecord capturing other apps' playback, then logs its peak level from a background
 * thread. onStartCommand posts the notification and enters the foreground first, then checks the
 * API level and the grant, builds the projection, capture config and recorder, and launches the
 * reader loop. Any failure is logged and followed by stopSelf. The projection, recorder and thread
 * live in fields so onDestroy can tear them down, and the volatile running flag is the only signal
 * that ends the loop.
 */
package fr.alvonor.montv

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.IBinder
import android.util.Log
import kotlin.math.abs

/**
 * Service au premier plan qui capte l'audio lu par les autres applis
 * grâce à [MediaProjection] (API 29+) et journalise son niveau.
 * Le résultat de l'autorisation de projection arrive dans l'Intent.
 */
class SystemAudioCastService : Service() {

    /**
     * The base context is wrapped before it is attached, so resources looked up through this
     * service come from the wrapped context.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LangueApp.envelopper(base))
    }

    /**
     * The service is start-only and refuses binding.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Stays null until a grant becomes a projection, and is kept so onDestroy can stop it.
     */
    private var projection: MediaProjection? = null
    /**
     * Stored only after the recorder reports STATE_INITIALIZED, and released in onDestroy.
     */
    private var record: AudioRecord? = null
    private var thread: Thread? = null
    /**
     * Written on the main thread and polled by the reader thread on each pass, so it is volatile
     * to make onDestroy's false visible to the loop.
     */
    @Volatile private var running = false

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Creating a channel with an existing id does not add a second channel, so this can run on
        // every start.
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel("system_audio_cast", s(this, R.string.audiosys_canal_nom),
                NotificationManager.IMPORTANCE_LOW))
        val notif = Notification.Builder(this, "system_audio_cast")
            .setContentTitle("LBC TV")
            .setContentText(s(this, R.string.audiosys_notif_texte))
            .setSmallIcon(android.R.drawable.ic_media_play)
            .build()
        // The foreground state must come before getMediaProjection; from API 34 it must also
        // declare the media projection service type.
        try {
            if (Build.VERSION.SDK_INT >= 34) {
                startForeground(5821, notif,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
            } else {
                startForeground(5821, notif)
            }
        } catch (e: Throwable) {
            // If the foreground start is refused, the service stops and asks not to be recreated.
            Log.w("MonTVDiag", "SystemAudioCast : démarrage au premier plan refusé $e"); stopSelf(); return START_NOT_STICKY
        }
        // Playback capture needs API 29, so below that the service stops right after posting its
        // notification.
        if (Build.VERSION.SDK_INT < 29) {
            Log.w("MonTVDiag", "SystemAudioCast : API < 29, capture système indisponible")
            stopSelf(); return START_NOT_STICKY
        }
        // A missing Intent or extra yields RESULT_CANCELED; only a missing data Intent aborts
        // here.
        val resultCode = intent?.getIntExtra("resultCode", Activity.RESULT_CANCELED) ?: Activity.RESULT_CANCELED
        @Suppress("DEPRECATION")
        val data = intent?.getParcelableExtra<Intent>("data")
        if (data == null) {
            Log.w("MonTVDiag", "SystemAudioCast : pas d'autorisation MediaProjection reçue")
            stopSelf(); return START_NOT_STICKY
        }
        try {
            // A capture already running is shut down before a new grant replaces it.
            running = false
            try { record?.stop() } catch (_: Exception) {}
            try { thread?.join() } catch (_: InterruptedException) {}
            try { record?.release() } catch (_: Exception) {}
            try { projection?.stop() } catch (_: Exception) {}
            record = null; projection = null; thread = null
            val mpm = getSystemService(MediaProjectionManager::class.java)
            val proj = mpm?.getMediaProjection(resultCode, data)
            if (proj == null) {
                Log.w("MonTVDiag", "SystemAudioCast : getMediaProjection a renvoyé null")
                stopSelf(); return START_NOT_STICKY
            }
            projection = proj
            // The callback is registered with a null handler, and a system stop leads to stopSelf
            // and then to the cleanup in onDestroy.
            proj.registerCallback(object : MediaProjection.Callback() {
                override fun onStop() {
                    Log.i("MonTVDiag", "SystemAudioCast : MediaProjection arrêtée par le système")
                    if (projection === proj) stopSelf()
                }
            }, null)

            // Only playback tagged media, game or unknown usage is captured; other usages are left
            // out.
            val config = AudioPlaybackCaptureConfiguration.Builder(proj)
                .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                .addMatchingUsage(AudioAttributes.USAGE_GAME)
                .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                .build()
            val format = AudioFormat.Builder()
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(44100)
                .setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
                .build()
            // The minimum buffer is raised to at least 4096 bytes, and a negative error code also
            // becomes 4096; the recorder then gets four times that, for example 16384 bytes.
            val minBuf = AudioRecord.getMinBufferSize(44100,
                AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT).coerceAtLeast(4096)
            val rec = AudioRecord.Builder()
                .setAudioFormat(format)
                .setBufferSizeInBytes(minBuf * 4)
                .setAudioPlaybackCaptureConfig(config)
                .build()
            // The builder can return a recorder that failed to initialize, so this is checked
            // before the recorder is stored or started.
            if (rec.state != AudioRecord.STATE_INITIALIZED) {
                Log.w("MonTVDiag", "SystemAudioCast : AudioRecord non initialisé (état=${rec.state})")
                stopSelf(); return START_NOT_STICKY
            }
            record = rec
            rec.startRecording()
            // The flag is set only after startRecording, so the loop never reads from a stopped
            // recorder.
            running = true
            Log.i("MonTVDiag", "SystemAudioCast : capture démarrée (${minBuf * 4} octets de tampon)")
            // Crête absolue du dernier lot et nombre de lots d'affilée quasi muets,
            // journalisés au plus une fois par seconde.
            var lastLog = 0L; var zeroStreak = 0
            // The thread is a daemon, so it never keeps the process alive. It ends when running
            // goes false, when a read throws, or when a read returns a negative code.
            thread = Thread {
                // 2048 shorts hold 1024 interleaved stereo frames, about 23 ms of audio at 44100
                // Hz.
                val buf = ShortArray(2048)
                while (running) {
                    val n = try { rec.read(buf, 0, buf.size) } catch (e: Exception) {
                        Log.w("MonTVDiag", "SystemAudioCast : lecture $e"); break
                    }
                    if (n > 0) {
                        var peak = 0
                        // The peak spans both channels; abs of -32768 gives 32768, one above the
                        // 32767 shown in the log.
                        for (i in 0 until n) { val v = abs(buf[i].toInt()); if (v > peak) peak = v }
                        // A batch with a peak under 50 counts as near silent, and any louder batch
                        // resets the streak to 0.
                        if (peak < 50) zeroStreak++ else zeroStreak = 0
                        val now = System.currentTimeMillis()
                        // Logging is throttled to more than 1000 ms apart; lastLog starts at 0, so
                        // the first non-empty batch is always logged.
                        if (now - lastLog > 1000) {
                            lastLog = now
                            Log.i("MonTVDiag", "SystemAudioCast : crête=$peak/32767 (silence continu depuis $zeroStreak×)")
                        }
                    }
                    // A negative count is an AudioRecord error code; the loop ends, but the
                    // service keeps running until it is destroyed.
                    if (n < 0) { Log.w("MonTVDiag", "SystemAudioCast : AudioRecord.read a renvoyé $n"); break }
                }
            }.apply { isDaemon = true; start() }
        } catch (e: Exception) {
            Log.w("MonTVDiag", "SystemAudioCast : échec du démarrage $e"); stopSelf()
        }
        // If the system later restarts the service with a null Intent, the data check above stops
        // it again.
        return START_STICKY
    }

    override fun onDestroy() {
        // The flag is cleared first so the loop exits, and then the recorder and the projection
        // are shut down in turn. Each step has its own try, so one failure does not skip the rest.
        running = false
        thread?.interrupt()
        try { record?.stop() } catch (_: Exception) {}
        try { record?.release() } catch (_: Exception) {}
        try { projection?.stop() } catch (_: Exception) {}
        record = null; projection = null
        Log.i("MonTVDiag", "SystemAudioCast : service arrêté")
        super.onDestroy()
    }
}
