/*
 * Fills the caller's group map and its live and VOD lists, one call per parsed track.
 */
package fr.alvonor.montv

// Range chaque piste M3U dans la liste directe ou VOD et note son groupe.
internal class PisteHandler(val groups: LinkedHashMap<String, String>, val names: Internes,
                            val liveItems: ArrayList<Item>, val vodItems: ArrayList<Item>) : (M3uAnalyse.Piste) -> Unit  {
    override fun invoke(p: M3uAnalyse.Piste) {
        val kind = if (p.vod) Kind.VOD else Kind.LIVE
        // The kind prefix keeps a group used by both live and VOD as two entries, and a repeat
        // just overwrites.
        groups["${kind.name}:${p.groupe}"] = p.groupe
        val (s, t) = if (kind == Kind.LIVE) Labels.splitLive(p.nom, Catalog.knownLabel) else Labels.splitVod(p.nom)
        // Only live items keep tvg, and the split prefix s becomes lang.
        val it = Item(p.id, names.s(t), names.n(p.logo), kind,
            Catalog.shared(p.groupe), if (kind == Kind.LIVE) p.tvg else null, p.url,
            lang = Catalog.shared(s))
        if (kind == Kind.LIVE) liveItems.add(it) else vodItems.add(it)
    }
}
