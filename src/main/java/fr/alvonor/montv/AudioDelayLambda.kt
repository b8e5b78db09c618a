/*
 * Turns a menu index into a new audio delay, saves it for the output key, applies it to the player
 * in microseconds and reopens the delay menu.
 */
package fr.alvonor.montv

import android.util.Log

/** Ajuste le décalage du son par paliers (-50, +50, -10, +10 ms) et le mémorise. */
internal class AudioDelayLambda(private val cur: Int, private val activity: PlayerActivity, private val key: String) : Function1<Int, Unit> {
        override fun invoke(it: Int) {
            // Example: cur 1980 with index 1 gives 2030, which is clamped to 2000; any other index
            // resets the delay to 0.
            val v = (when (it) {
                0 -> cur - 50; 1 -> cur + 50; 2 -> cur - 10; 3 -> cur + 10; else -> 0
            }).coerceIn(-2000, 2000)
            Store.setAudioDelayMs(activity, key, v)
            try { activity.mp.setAudioDelay(v * 1000L) } catch (_: Exception) {}
            Log.i("MonTVDiag", "Décalage du son : $v ms (${if (key == "tv") "téléviseur" else "enceinte Bluetooth …" + key.takeLast(5)})")
            activity.audioDelay()
        }
    }
