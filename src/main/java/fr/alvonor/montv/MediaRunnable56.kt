/*
 * Wraps the same kind of media context in a Runnable, so it can run as a task that hands that
 * context to the activity's runMediaTask56.
 */
package fr.alvonor.montv

import kotlin.jvm.internal.Ref
import org.videolan.libvlc.Media

class MediaRunnable56(
    val flag: Ref.BooleanRef, val activity: PlayerActivity,
    val media: Media, val extras: HashMap<String, String>,
    val key: String, val index: Int,
    val items: List<Entry>, val callback: ((Boolean) -> Unit)?
) : Runnable {
    override fun run() {
        activity.runMediaTask56(flag, media, extras, key, index, items, callback)
    }
}
