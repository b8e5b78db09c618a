package fr.alvonor.montv

// Valeur JSON (arbre de JsonMini) : JNul, JBool, JNum, JStr, JArr, JObj.
sealed class JV

// Chaîne JSON.
data class JStr(val v: String) : JV()
