// Stand-in (stub) for libVLC's org.videolan.libvlc.LibVLC (libvlc-all): the library instance that
// Media and MediaPlayer are made from. It keeps the options it was given; no native library.
package org.videolan.libvlc

import android.content.Context

class LibVLC(context: Context, options: List<String>?) {
    val appContext: Context = context.applicationContext ?: context
    val options: List<String> = options?.toList() ?: emptyList()

    @Volatile var isReleased = false
        private set

    fun release() { isReleased = true }
}
