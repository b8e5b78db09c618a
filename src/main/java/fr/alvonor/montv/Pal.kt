/*
 * Holds ARGB colour constants, with toInt() turning each Long hex literal into a signed Int.
 */
package fr.alvonor.montv

/**
 * Palette sombre.
 */
object Pal {
    const val BG = 0xFF141414.toInt()
    const val CARD = 0xFF2A2A2A.toInt()
    const val TEXT = 0xFFFFFFFF.toInt()
    const val MUTED = 0xFFB3B3B3.toInt()
    const val RED = 0xFFE50914.toInt()
}
