package fr.alvonor.montv

/** Palette de l'écran de création de profil. */
private const val S_BG_TOP = 0xFF161B24.toInt()
private const val S_BG_BOTTOM = 0xFF0E1117.toInt() // dégradé vertical de l'écran
private const val S_CARD = 0xFF272B33.toInt()
/**
 * This is the accent colour at alpha 0x26, about 15% opacity, and it fits in an Int without toInt.
 */
private const val S_CHIP = 0x2622D3EE             // accent translucide
private const val S_ACCENT = 0xFF22D3EE.toInt()
private const val S_ON_ACCENT = 0xFF06222A.toInt() // texte sur l'accent
private const val S_TEXT = 0xFFE8EAED.toInt()
private const val S_MUTED = 0xFF9AA0A6.toInt()
private const val S_DARK = 0xFF1B1C1E.toInt()
private const val S_CHIP_ICON = 0xFF7DE3F4.toInt()
private const val S_CARD_FOCUS = 0xFFF1F3F4.toInt()
private const val S_CHIP_ICON_FOCUS = 0xFF06222A.toInt()
private const val S_MUTED_FOCUS = 0xFF3C4043.toInt()
