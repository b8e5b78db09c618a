/*
 * Asks a MediaCodec encoder for a sync frame through a one-entry parameter Bundle.
 */
package fr.alvonor.montv

import android.media.MediaCodec
import android.os.Bundle

internal object DemanderCleSync : (MediaCodec) -> Unit { override fun invoke(e: MediaCodec) {
    val p = Bundle(); p.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0); e.setParameters(p) } }
