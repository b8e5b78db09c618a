package fr.alvonor.montv

// Booléen JSON (`true` / `false`).
data class JBool(val v: Boolean) : JV()
