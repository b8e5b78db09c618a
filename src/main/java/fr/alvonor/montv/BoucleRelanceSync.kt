package fr.alvonor.montv

import android.media.MediaCodec
import android.os.Bundle

/** Demande une trame de synchronisation à l'encodeur. */
internal object BoucleRelanceSync : (MediaCodec) -> Unit {
    override fun invoke(enc: MediaCodec) {
        // Only the key's presence matters, not the 0; encoders emit the sync frame soon, not
        // necessarily next.
        val p = Bundle(); p.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0); enc.setParameters(p)
    }
}
