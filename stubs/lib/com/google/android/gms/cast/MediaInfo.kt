// Stand-in (stub) for Google Play services' com.google.android.gms.cast.MediaInfo
// (play-services-cast): what is sent to a Cast device to load, kept as given.
package com.google.android.gms.cast

class MediaInfo private constructor(
    val contentId: String,
    val contentType: String?,
    val streamType: Int,
    val metadata: MediaMetadata?,
    val streamDuration: Long,
) {
    class Builder(private val contentId: String) {
        private var type: String? = null
        private var flux = STREAM_TYPE_BUFFERED
        private var meta: MediaMetadata? = null
        private var duree = -1L
        fun setContentType(t: String?) = apply { type = t }
        fun setStreamType(t: Int) = apply { flux = t }
        fun setMetadata(m: MediaMetadata?) = apply { meta = m }
        fun setStreamDuration(ms: Long) = apply { duree = ms }
        fun build() = MediaInfo(contentId, type, flux, meta, duree)
    }

    companion object {
        const val STREAM_TYPE_NONE = 0
        const val STREAM_TYPE_BUFFERED = 1
        const val STREAM_TYPE_LIVE = 2
    }
}
