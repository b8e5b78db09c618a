package fr.alvonor.montv

// Tableau JSON.
data class JArr(val v: List<JV>) : JV()
