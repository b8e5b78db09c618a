package fr.alvonor.montv

/** Source des textes traduits (clé + arguments). */
interface Textes {
    /**
     * Returns the translated text for cle, built with args.
     */
    fun texte(cle: String, args: Array<Any>): String
}
