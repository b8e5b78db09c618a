package fr.alvonor.montv

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.inspector.WindowInspector
import java.io.ByteArrayOutputStream
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaCodec

/**
 * Stand-in de la capture d'écran de l'appareil, que Robolectric n'a pas, pour EcranDistantService
 * sous l'hôte (tests et Demarrer, par @Config(shadows = [...])) :
 * - MediaProjection : l'accord du système (RESULT_OK et son Intent) donne, par
 *   MediaProjectionManager.getMediaProjection, une MediaProjection du framework sur une projection du
 *   système sans effet ; son VirtualDisplay est celui de Robolectric ;
 * - l'écran que ce VirtualDisplay recopie et l'encodeur vidéo : MediaCodec garde les tampons de
 *   Robolectric (ShadowMediaCodec) ; sa surface d'entrée et son nom (natifs sous Robolectric) viennent
 *   d'ici, et la surface reçoit la fenêtre du dessus de l'appli,
 *   dessinée [IPS] fois par seconde, et chaque image sort en JPEG marquée image clé, après une trame de
 *   configuration (pas de H.264).
 */
@Implements(MediaProjectionManager::class)
class OmbreProjectionManager {
    @Implementation
    fun getMediaProjection(code: Int, donnees: Intent?): MediaProjection? =
        if (code == Activity.RESULT_OK && donnees != null)
            MediaProjection(RuntimeEnvironment.getApplication(), IMediaProjection.Default()) else null
}

@Implements(MediaCodec::class)
class OmbreEncodeur : ShadowMediaCodec() {
    @RealObject private lateinit var codec: MediaCodec
    @Volatile private var miroir: Thread? = null
    private var surface: Surface? = null

    @Implementation
    override fun __constructor__(name: String, nameIsType: Boolean, encoder: Boolean) {
        addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, CodecConfig(TAMPON, TAMPON) { e, s -> s.put(e) })
        super.__constructor__(name, nameIsType, encoder)
    }

    @Implementation
    fun createInputSurface(): Surface = Surface(SurfaceTexture(0)).also { surface = it }

    @Implementation
    fun getCanonicalName(): String = "hote.capture.jpeg"

    @Implementation
    override fun native_start() {
        super.native_start()
        if (surface != null) miroir = Thread({ filmer() }, "hote-capture").apply { isDaemon = true; start() }
    }

    @Implementation
    protected fun native_stop() { miroir = null }

    /** La surface d'entrée : une trame de configuration, puis l'écran tant que l'encodeur tourne. */
    private fun filmer() {
        val f = codec.inputFormat
        val l = f.getInteger(MediaFormat.KEY_WIDTH); val h = f.getInteger(MediaFormat.KEY_HEIGHT)
        var image: ByteArray? = "JPEG ${l}x$h".toByteArray()
        var drapeaux = MediaCodec.BUFFER_FLAG_CODEC_CONFIG
        while (miroir === Thread.currentThread()) {
            // Une image par période, la première une fois start() fini.
            Thread.sleep(1000L / IPS)
            if (image != null) try {
                val i = codec.dequeueInputBuffer(100_000)
                if (i >= 0) {
                    codec.getInputBuffer(i)!!.put(image)
                    codec.queueInputBuffer(i, 0, image.size, System.nanoTime() / 1000, drapeaux)
                    drapeaux = MediaCodec.BUFFER_FLAG_KEY_FRAME
                }
            } catch (_: Exception) { if (miroir !== Thread.currentThread()) return }
            image = ecran(l, h)
        }
    }

    /** La fenêtre du dessus de l'appli en JPEG [l]×[h], dessinée sur le fil principal ; null s'il ne tourne pas. */
    private fun ecran(l: Int, h: Int): ByteArray? {
        val dessin = FutureTask {
            val v = WindowInspector.getGlobalWindowViews().lastOrNull { it.isAttachedToWindow && it.width > 0 }
                ?: return@FutureTask null
            val b = Bitmap.createBitmap(l, h, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(b).apply { scale(l / v.width.toFloat(), h / v.height.toFloat()) })
            ByteArrayOutputStream().also { b.compress(Bitmap.CompressFormat.JPEG, 70, it) }.toByteArray()
        }
        Handler(Looper.getMainLooper()).post(dessin)
        return try { dessin.get(2, TimeUnit.SECONDS) } catch (_: Exception) { null }
    }

    companion object {
        const val IPS = 5
        private const val TAMPON = 1 shl 20
    }
}
