// Stand-in (stub) for Google Play services' com.google.android.gms.cast.framework.media.CastMediaOptions
// (play-services-cast-framework): media options of the Cast session; the app sets none.
package com.google.android.gms.cast.framework.media

class CastMediaOptions private constructor() {
    class Builder {
        fun build() = CastMediaOptions()
    }
}
