/*
 * File-private constants: a profile name and named ARGB colour ints.
 */
package fr.alvonor.montv

private const val NOM_PRINCIPAL = "Principal"
/**
 * Hex literals above Int.MAX_VALUE are Long, and toInt() keeps the same bits as an Int colour.
 */
private const val Q_BG_TOP = 0xFF161B24.toInt()
private const val Q_BG_BOTTOM = 0xFF0E1117.toInt()
private const val Q_CARD = 0xFF272B33.toInt()
/**
 * This literal already fits in an Int, so it needs no conversion.
 */
private const val Q_CHIP = 0x2622D3EE
private const val Q_CHIP_ICON = 0xFF7DE3F4.toInt()
private const val Q_CHIP_ICON_FOCUS = 0xFF06222A.toInt()
private const val Q_TEXT = 0xFFE8EAED.toInt()
private const val Q_MUTED = 0xFF9AA0A6.toInt()
private const val Q_DARK = 0xFF1B1C1E.toInt()
private const val Q_ACCENT = 0xFF22D3EE.toInt()
private const val Q_FOCUS = 0xFFF1F3F4.toInt()
private const val Q_MUTED_FOCUS = 0xFF3C4043.toInt()
private const val Q_ON_ACCENT = 0xFF06222A.toInt()
private const val Q_DANGER = 0xFFF87171.toInt()
private const val Q_DANGER_FOCUS = 0xFFB91C1C.toInt()
