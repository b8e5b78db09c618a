package fr.alvonor.montv

/** Source des textes traduits (clé + arguments). */
fun interface Textes {
    /**
     * Returns the translated text for cle, built with args.
     */
    fun texte(cle: String, args: Array<out Any?>): String
}
