/*
 * Grades how well an item's language fits on a scale where 0 rejects and higher is better: 3 for a
 * verified tag matching a wanted code, 2 for a declared or effective-language match, and 1 for
 * lenient acceptance. level first checks for an open rule, neutral items and adult items, then
 * verified tags looked up by "kind:id", and falls back to declared tags only when those are null.
 * keep, select and quasiVide all build on level or ok.
 */
package fr.alvonor.montv

class LangRule(
    private val langs: Set<String>,
    private val vostOk: Boolean,
    private val sansLangueOk: Boolean,
    private val verified: (String) -> Set<String>?,
    private val declared: (Item) -> Set<String>?,
    private val effLang: (Item) -> String?,
    private val adult: (Item) -> Boolean = { false },
) {
    val open: Boolean = langs.isEmpty()

    // Each wanted language is widened with the codes Geo.vodIso gives for it, so tags match in
    // either form.
    private val wantIso: Set<String> = HashSet<String>().also { out -> langs.forEach { out.addAll(Geo.vodIso(it)) } }
    private val wantsFrench: Boolean = langs.any { Geo.vodFamily(it) == "FR" }

    fun ok(i: Item): Boolean = level(i) > 0

    fun level(i: Item): Int {
        if (open) return 1
        if (i.lang in NEUTRAL) return 1
        if (adult(i)) return 1

        val vp = verified("${i.kind.name}:${i.id}")
        if (vp != null) {
            for (t in vp) {
                if (t in langs || t in wantIso) return 3
            }
            if (vostOk) {
                for (t in vp) {
                    // Tags prefixed "S:" carry a subtitle language; with vostOk, a match there
                    // earns only level 1.
                    if (t.startsWith("S:")) {
                        val c = t.substring(2)
                        if (c in langs || c in wantIso) return 1
                    }
                }
            }
            val l = effLang(i)
            // No verified tag matched, but the effective language still scores 2 when it is wanted
            // and Geo.vodIso has no codes for it.
            return if (l != null && l in langs && Geo.vodIso(l).isEmpty()) 2 else 0
        }

        val vd = declared(i) ?: return if (sansLangueOk) 1 else 0
        return when {
            "VOST" in vd -> if (vostOk) 1 else 0
            "VO" in vd -> 0
            "MULTI" in vd -> when {
                wantsFrench -> 2
                sansLangueOk -> 1
                else -> 0
            }
            vd.any { it in langs || it in NEUTRAL } -> 2
            else -> 0
        }
    }

    // Garde les versions acceptées, triées du meilleur niveau au moins bon ; inchangé si aucune ne passe.
    fun keep(versions: List<Item>): List<Item> {
        if (open || versions.size < 2) return versions
        val kept = versions.filter { level(it) > 0 }
        if (kept.isEmpty()) return versions
        return kept.sortedByDescending { level(it) }
    }

    // Réduit un doublon à sa meilleure version selon la préférence de langue.
    fun select(it: Item): Item? {
        if (open) return it
        if (it.alts.size > 1) {
            val kept = it.alts.filter { level(it) > 0 }.sortedByDescending { level(it) }
            if (kept.isEmpty()) return null
            // Same size and the same references in the same order mean filtering and sorting
            // changed nothing, so the original item is returned untouched.
            if (kept.size == it.alts.size && kept.indices.all { i -> kept[i] === it.alts[i] }) return it
            return kept[0].copy(alts = if (kept.size > 1) kept else emptyList())
        }
        return if (ok(it)) it else null
    }

    companion object {
        val NEUTRAL = setOf("XXX")

        // Vrai si moins d'un titre sur 50 de `src` (hors adultes) passe le filtre ; (false, -1) si le
        // filtre est ouvert ou si `src` compte moins de `minTitres` titres. Le comptage s'arrête au seuil.
        fun quasiVide(rule: LangRule, src: List<Item>, adult: (Item) -> Boolean, minTitres: Int = 1000): Pair<Boolean, Int> {
            if (rule.open || src.size < minTitres) return false to -1
            // With 5000 titles seuil is 100; when src.size is below 50 the division gives 0, hence
            // the floor of 1.
            val seuil = maxOf(1, src.size / 50)
            var vus = 0
            for (it in src) {
                if (rule.ok(it) && !adult(it)) {
                    vus++
                    if (vus >= seuil) break
                }
            }
            return (vus < seuil) to vus
        }
    }
}
