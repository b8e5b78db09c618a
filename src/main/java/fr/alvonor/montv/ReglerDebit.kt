/*
 * Sets a running encoder's video bitrate from the service profile, choosing debitFixe when bas is
 * true, otherwise debit.
 */
package fr.alvonor.montv

import android.media.MediaCodec
import android.os.Bundle

internal class ReglerDebit(private val bas: Boolean, private val service: EcranDistantService) : (MediaCodec) -> Unit {
    override fun invoke(enc: MediaCodec) {
        val p = Bundle(); p.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, if (bas) service.profil.debitFixe else service.profil.debit)
        enc.setParameters(p)
    }
}
