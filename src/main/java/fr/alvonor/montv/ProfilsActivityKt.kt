@file:JvmName("ProfilsActivityKt")

package fr.alvonor.montv

// Palette de l'écran des profils.
private const val P_BG_TOP = 0xFF161B24.toInt()   // dégradé haut
/**
 * ARGB values; 0xFF-alpha literals are Long, so toInt() keeps the bits as a negative Int.
 */
private const val P_BG_BOTTOM = 0xFF0E1117.toInt()  // dégradé bas
private const val P_CARD = 0xFF272B33.toInt()   // carte
private const val P_FOCUS = 0xFFF1F3F4.toInt()   // focus
private const val P_TEXT = 0xFFE8EAED.toInt()   // texte principal
private const val P_MUTED = 0xFF9AA0A6.toInt()   // texte secondaire
/**
 * Alpha 0x26 is about 15%; the literal already fits Int, so no toInt().
 */
private const val P_CHIP = 0x2622D3EE  // fond de pilule : P_ACCENT à faible opacité
private const val P_ON_ACCENT = 0xFF06222A.toInt() // texte sur accent
private const val P_DARK = 0xFF1B1C1E.toInt()
private const val P_ACCENT = 0xFF22D3EE.toInt()
private const val P_CHIP_ICON = 0xFF7DE3F4.toInt()
private const val P_CHIP_ICON_FOCUS = 0xFF06222A.toInt()
private const val P_DANGER = 0xFFF87171.toInt()
private const val P_MUTED_FOCUS = 0xFF3C4043.toInt()
private const val P_DANGER_FOCUS = 0xFFB91C1C.toInt()
