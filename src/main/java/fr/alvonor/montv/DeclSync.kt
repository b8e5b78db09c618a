/*
 * Immutable value holding a Double w, a Long t and an extra map that defaults to empty.
 */
package fr.alvonor.montv

data class DeclSync(val w: Double, val t: Long, val extra: Map<String, JV> = emptyMap())
