package fr.alvonor.montv

/**
 * False below SDK 33 or on a TV. Otherwise true for source 3 or 4, or when installateur equals
 * propre.
 */
object Restreints {
    /** Vrai quand les réglages restreints d'Android 13+ s'appliquent probablement à l'app. */
    fun probables(
        sdk: Int,
        source: Int,
        installateur: String?,
        propre: String,
        tele: Boolean,
    ): Boolean = sdk >= 33 && !tele && (source == 3 || source == 4 ||
            installateur == propre)
}
