package fr.alvonor.montv

// Nombre JSON (texte conservé).
data class JNum(val texte: String) : JV() {
    /**
     * Returns null for "1.0" or exponent forms.
     */
    fun enLong(): Long? = texte.toLongOrNull()
    /**
     * Unlike enLong, this throws on unparsable text.
     */
    fun enDouble(): Double = texte.toDouble()

    companion object {
        /** Représentation des entiers longs (pas d'exposant). */
        fun de(n: Long): JNum = JNum(n.toString())
        /** Réel fini en texte (`Double.toString`) ; l'infini et NaN sont refusés. */
        fun de(d: Double): JNum {
            require(!d.isInfinite() && !d.isNaN()) { "nombre non fini" }
            return JNum(d.toString())
        }
    }
}
