package fr.alvonor.montv

/** Réponse HTTP : code, en-têtes et corps. */
class Reponse(val code: Int, private val entetes: Map<String, String>, val corps: ByteArray) {
    /** en-tête insensible à la casse, ou null ; clés pré-normalisées en minuscules */
    fun entete(nom: String): String? = entetes[nom.lowercase()]
    /**
     * The body is always decoded as UTF-8, and invalid bytes become replacement characters.
     */
    fun texte(): String = String(corps, Charsets.UTF_8)
}
