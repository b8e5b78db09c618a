// Stand-in (stub) for Google Play services' com.google.android.gms.cast.framework.CastOptions
// (play-services-cast-framework): the options the OptionsProvider builds, kept as given.
package com.google.android.gms.cast.framework

import com.google.android.gms.cast.framework.media.CastMediaOptions

class CastOptions private constructor(
    val receiverApplicationId: String,
    val castMediaOptions: CastMediaOptions?,
    val resumeSavedSession: Boolean,
) {
    class Builder {
        private var id = ""
        private var media: CastMediaOptions? = null
        private var reprise = true
        fun setReceiverApplicationId(id: String) = apply { this.id = id }
        fun setCastMediaOptions(o: CastMediaOptions?) = apply { media = o }
        fun setResumeSavedSession(b: Boolean) = apply { reprise = b }
        fun build() = CastOptions(id, media, reprise)
    }
}
