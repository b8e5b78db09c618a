package fr.alvonor.montv

import android.content.Context

/**
 * La rangée « Pour vous » de l'accueil : films et séries visibles, non vus et hors des listes
 * de goûts, de meilleur score ([AccueilCalcul.meilleurs] : catégories aimées, note, récence,
 * portrait des goûts), du plus fort au plus faible.
 */
fun Catalog.recommend(c: Context, n: Int = 40): List<Item> {
    if (!ready) return emptyList()
    // Poids appris par catégorie, clés « TYPE:cat ».
    val poids = Profil.catWeights(c)
    fun parType(k: Kind): Map<String, Double> =
        poids.filterKeys { it.startsWith(k.name + ":") }.mapKeys { it.key.substringAfter(':') }
    val portrait = Profil.portrait(c)
    val g = AccueilCalcul.Gouts(parType(Kind.VOD), parType(Kind.SERIES), emptyMap(), null,
        if (portrait.known) CatalogGoutsScore(portrait) else null,
        System.currentTimeMillis() / 86_400_000.0)
    // Déjà commencés ou déjà notés : écartés par clé « TYPE:id ».
    val vus = HashSet<String>()
    for (h in Store.history(c)) vus.add(h.key)
    vus.addAll(Store.likes(c)); vus.addAll(Store.dislikes(c))
    val dejaVu = seenCheck(c)
    val vis = visibleUn(c)
    val pq = AccueilCalcul.meilleurs(groupedVod(), groupedSeries(),
        { vis(it)?.takeIf { v -> !dejaVu(v) && !Blocage.item(v) } }, vus, g, n)
    return pq.sortedWith(CatalogRecommendSort<Item>()).map { it.second }
}
