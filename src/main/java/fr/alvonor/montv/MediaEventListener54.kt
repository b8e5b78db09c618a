/*
 * Holds the context of one media so that each of its VLC events reaches the activity's handler
 * along with that context.
 */
package fr.alvonor.montv

import kotlin.jvm.internal.Ref
import org.videolan.libvlc.Media
import org.videolan.libvlc.interfaces.AbstractVLCEvent
import org.videolan.libvlc.interfaces.IMedia

class MediaEventListener54(
    val flag: Ref.BooleanRef, val activity: PlayerActivity,
    val media: Media, val extras: HashMap<String, String>,
    val key: String, val index: Int,
    val items: List<Entry>, val callback: ((Boolean) -> Unit)?
) : IMedia.EventListener {
    override fun onEvent(event: AbstractVLCEvent) {
        // The cast expects every event delivered to this media listener to be an IMedia.Event.
        activity.onMediaEvent54(flag, media, extras, key, index, items, callback, event as IMedia.Event)
    }
}
