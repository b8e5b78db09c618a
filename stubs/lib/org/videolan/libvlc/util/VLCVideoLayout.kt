// Stand-in (stub) for libVLC's org.videolan.libvlc.util.VLCVideoLayout (libvlc-all): the view a
// MediaPlayer draws into. Here an empty FrameLayout: the stand-in player draws nothing.
package org.videolan.libvlc.util

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class VLCVideoLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs)
