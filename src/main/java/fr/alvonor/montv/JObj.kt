package fr.alvonor.montv

// Objet JSON.
data class JObj(val v: Map<String, JV>) : JV()
