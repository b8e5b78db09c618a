package fr.alvonor.montv

/** `null` JSON. */
object JNul : JV() { override fun toString() = "null" }
