/*
 * Gives the Cast framework its options when asked. These are default media options, no resuming of
 * a saved session at start-up, and no extra session providers beyond Cast.
 */
package fr.alvonor.montv

import android.content.Context
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider
import com.google.android.gms.cast.framework.media.CastMediaOptions

@Suppress("unused")
class CastOptionsProvider : OptionsProvider {
    override fun getCastOptions(context: Context): CastOptions {
        val media = CastMediaOptions.Builder().build()
        return CastOptions.Builder()
            .setReceiverApplicationId("")
            .setCastMediaOptions(media)
            .setResumeSavedSession(false)
            .build()
    }

    override fun getAdditionalSessionProviders(context: Context): List<SessionProvider>? = null
}
