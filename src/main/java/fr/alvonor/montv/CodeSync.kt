package fr.alvonor.montv

/**
 * Code de synchronisation.
 * h/s vides = retire. t = horloge last-write-wins.
 */
data class CodeSync(
    val h: String, // h: PBKDF2(code, sel) hex, 64 car; "" si retire
    val s: String, // s: sel hex, 32 car; "" si retire
    val i: Int,    // i: iterations PBKDF2
    val t: Long,   // t: horloge, last-write-wins
)
