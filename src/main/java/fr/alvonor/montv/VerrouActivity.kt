/*
 * Constants shared by the lock screen: the labels of the keypad's erase and OK keys, and the
 * screen's colours as signed ARGB ints.
 */
package fr.alvonor.montv

/** Touche « effacer » (⌫). */
private const val TOUCHE_EFFACER = "\u232b"

/** Bouton OK. */
private const val TOUCHE_OK = "OK"

// Couleurs de l'écran du verrou (ARGB).
private const val V_ACCENT = -14494738
private const val V_BG_BOTTOM = -15855337
private const val V_BG_TOP = -15328476
private const val V_CARD = -14210253
private const val V_DANGER = -495247
private const val V_DARK = -15000546
private const val V_FOCUS = -920588
private const val V_MUTED = -6643546
private const val V_ON_ACCENT = -16375254
private const val V_TEXT = -1512723
