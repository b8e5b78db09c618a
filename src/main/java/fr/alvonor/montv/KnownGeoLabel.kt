package fr.alvonor.montv

// Vrai si le libellé correspond à une zone connue.
internal object KnownGeoLabel : (String) -> Boolean {
    /**
     * Any non-null Geo.resolve result counts, whatever zone it names.
     */
    override fun invoke(it: String) = Geo.resolve(it) != null
}
