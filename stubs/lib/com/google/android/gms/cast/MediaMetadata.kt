// Stand-in (stub) for Google Play services' com.google.android.gms.cast.MediaMetadata
// (play-services-cast): title and the like sent with a MediaInfo, kept as given.
package com.google.android.gms.cast

class MediaMetadata(val mediaType: Int = MEDIA_TYPE_GENERIC) {
    private val textes = LinkedHashMap<String, String>()
    fun putString(cle: String, v: String) { textes[cle] = v }
    fun getString(cle: String): String? = textes[cle]

    companion object {
        const val MEDIA_TYPE_GENERIC = 0
        const val MEDIA_TYPE_MOVIE = 1
        const val MEDIA_TYPE_TV_SHOW = 2
        const val KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE"
        const val KEY_SUBTITLE = "com.google.android.gms.cast.metadata.SUBTITLE"
    }
}
