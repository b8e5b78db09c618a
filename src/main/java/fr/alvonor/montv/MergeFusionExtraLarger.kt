package fr.alvonor.montv

/**
 * Sélecteur "valeur plus grande selon ecrire" pour `fusionExtra`.
 */
internal object MergeFusionExtraLarger : Function2<JV, JV, JV> {
    /**
     * Serialized strings compare lexicographically; when they are equal, x is returned.
     */
    override fun invoke(x: JV, y: JV): JV =
        if (JsonMini.ecrire(x) < JsonMini.ecrire(y)) y else x
}
