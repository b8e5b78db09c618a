package fr.alvonor.montv

import android.content.Context
import android.util.Log

/**
 * Catégories apprises : on regarde vers quoi les goûts de la personne
 * inclinent, et on compose des thèmes qui lui sont propres
 * (« Thriller britannique », « Thriller & Crime »…), à partir des fiches
 * (`Meta`).
 *
 * Méthode volontairement simple et maîtrisée :
 * - chaque goût implicite (historique) pèse selon sa maturité, tandis
 *   qu'un ❤ vaut deux vus et un ✕ en retire autant ;
 * - les genres, paires de genres et ambiances « genre × nationalité » dont le
 *   score cumulé atteint un seuil ET qui sont partagés par au moins deux
 *   titres (trois pour un genre seul) deviennent autant de thèmes candidats ;
 * - les contenus déjà vus/aimés/évités ne sont pas proposés, et la nationalité
 *   n'est retenue que pour les pays qui pèsent au plus 20 % des fiches.
 */
object LearnedCats {

    /** Candidat interne : un thème appris (pays optionnel + ≥ 1 genre). */
    private data class Cat(
        val title: String, val genres: List<String>, val country: String?, val score: Double
    )

    /** Poids d'un goût implicite selon sa maturité (pour le visionnage). */
    private fun weight(h: Hist): Double = when {
        /**
         * The sentinel duration 1 is tested before the other checks, so it always gets full weight
         * whatever the position.
         */
        h.dur == 1L -> 1.0                // durée sentinelle : poids plein
        h.dur <= 0L -> 0.0                // durée inconnue : ignoré
        h.pos >= h.dur * 0.85 -> 1.0      // vu en entier
        /**
         * For example, with a duration of 100, positions 30 to 84 weigh 0.5.
         */
        h.pos >= h.dur * 0.3 -> 0.5       // vu à moitié : intérêt probable
        else -> 0.15                      // effleuré
    }

    /**
     * Rangées « pour toi » pour les kinds demandés. Vide tant que les fiches
     * n'ont pas enrichi assez de goûts pour une inclinaison nette.
     */
    fun rows(
        c: Context, kinds: Set<Kind>, max: Int = 3, limite: Int = 30
    ): List<Row> {
        Meta.load(c)
        val lang = Labels.contexteLangue(c)
        val likes = Store.likes(c); val dislikes = Store.dislikes(c)
        // Scores par titre (clé « KIND:id »), bornés à ces kinds.
        val score = HashMap<String, Double>()
        for (hist in Store.history(c).filter { it.kind in kinds }) {
            // Disliked titles skip their history weight, so a dislike only contributes its −2
            // below.
            if (hist.key in dislikes) continue
            score[hist.key] = (score[hist.key] ?: 0.0) + weight(hist)
        }
        likes.forEach { k -> if (k.substringBefore(':') in kinds.map { it.name }) score[k] = (score[k] ?: 0.0) + 2.0 }
        // A title both liked and disliked nets out to 0 and is skipped in the aggregation loop.
        dislikes.forEach { k -> if (k.substringBefore(':') in kinds.map { it.name }) score[k] = (score[k] ?: 0.0) - 2.0 }

        var genreW = HashMap<String, Double>()
        var genreN = HashMap<String, Int>()
        var pairW = HashMap<String, Double>()
        var pairN = HashMap<String, Int>()
        var cgW = HashMap<String, Double>()
        var cgN = HashMap<String, Int>()
        // Pays trop présents (> 20 %) : exclus des ambiances genre × nationalité.
        val sat = Meta.countryShare().filterValues { it > 0.2 }.keys
        for ((key, w) in score) {
            if (w == 0.0) continue
            val info = Meta.of(key) ?: continue
            for (g in info.genres) {
                genreW[g] = (genreW[g] ?: 0.0) + w
                // Only positive weights count as supporting titles, so disliked titles lower a
                // theme's score without helping it reach the title minimum.
                if (w > 0) genreN[g] = (genreN[g] ?: 0) + 1
            }
            // Sorting makes the pair key independent of genre order, so Crime+Thriller and
            // Thriller+Crime share one entry.
            val gs = info.genres.sorted()
            for (i in gs.indices) for (j in i + 1 until gs.size) {
                // The NUL separator lets split yield exactly the two names, as long as genre and
                // country names never contain NUL.
                val p = "${gs[i]}\u0000${gs[j]}"
                pairW[p] = (pairW[p] ?: 0.0) + w
                if (w > 0) pairN[p] = (pairN[p] ?: 0) + 1
            }
            if (info.country.isNotEmpty() && info.country !in sat) for (g in info.genres) {
                val k2 = "${info.country}\u0000$g"
                cgW[k2] = (cgW[k2] ?: 0.0) + w
                if (w > 0) cgN[k2] = (cgN[k2] ?: 0) + 1
            }
        }

        val cats = ArrayList<Cat>()
        cgW.forEach { (k2, w) ->
            val n = cgN[k2] ?: 0
            // For example, two titles weighing 0.5 each reach exactly 1.0 and qualify.
            if (n >= 2 && w >= 1.0) {
                val (co, g) = k2.split('\u0000')
                // The multipliers rank specific themes first: a country theme at weight 2.0 scores
                // 3.0, ahead of a single genre at 2.0.
                cats += Cat("${genreLabel(lang, g)} · ${Meta.countryLabel(lang, co)}", listOf(g), co, w * 1.5)
            }
        }
        pairW.forEach { (k2, w) ->
            val n = pairN[k2] ?: 0
            if (n >= 2 && w >= 1.0) {
                val (a, b) = k2.split('\u0000')
                cats += Cat("${genreLabel(lang, a)} & ${genreLabel(lang, b)}", listOf(a, b), null, w * 1.2)
            }
        }
        genreW.forEach { (g, w) ->
            val n = genreN[g] ?: 0
            // A single genre needs three titles and weight 1.5, because it is the broadest theme.
            if (n >= 3 && w >= 1.5) {
                cats += Cat(s(lang, R.string.learned_selon_gouts, genreLabel(lang, g)), listOf(g), null, w)
            }
        }

        // Trace diagnostic : comptes agrégés et meilleurs thèmes candidats.
        val enrichis = score.keys.count { Meta.of(it) != null }
        Log.i("MonTVDiag", "Catégories apprises $kinds: ${score.size} goûts dont $enrichis avec fiche, " +
            "${cats.size} candidates ${cats.sortedByDescending { it.score }.take(4).map { it.title }}")
        if (cats.isEmpty()) return emptyList()

        // All history keys are excluded, whatever their kind.
        val excl = Store.history(c).map { it.key }.toHashSet() + likes + dislikes
        val seen = Catalog.seenCheck(c); val listed = Catalog.listedCheck(c)
        // On puise dans le catalogue visible des kinds demandés.
        val pool = ArrayList<Item>()
        if (Kind.VOD in kinds) pool += Catalog.visible(c, Catalog.groupedVod())
        if (Kind.SERIES in kinds) pool += Catalog.visible(c, Catalog.groupedSeries())

        val out = ArrayList<Row>()
        val usedGenres = HashSet<String>()
        val usedItems = HashSet<String>()
        for (cat in cats.sortedByDescending { it.score }) {
            if (out.size >= max) break
            // Pas deux rangées qui se ressemblent : au moins un genre neuf, sauf thème avec pays.
            if (usedGenres.containsAll(cat.genres) && cat.country == null) continue
            val list = pool.asSequence()
                // Avec affiche, hors historique/goûts et hors titres déjà placés dans une rangée.
                .filter { !it.poster.isNullOrEmpty() && keysOf(it).none { k -> k in excl } &&
                          ("${it.kind.name}:${it.id}") !in usedItems }
                .filter { meta(it)?.let { m -> cat.genres.all { g -> g in m.genres } && (cat.country == null || m.country == cat.country) } == true }
                .filter { !seen(it) && !listed(it) }
                .sortedWith(compareByDescending<Item> { it.rating }.thenByDescending { it.added })
                .take(limite).toList()
            Log.i("MonTVDiag", "Catégorie « ${cat.title} » : ${list.size} titre(s) à découvrir (${Meta.stats()})")
            // A row with fewer than six titles is dropped, and its genres stay free for later
            // themes.
            if (list.size < 6) continue
            usedGenres.addAll(cat.genres)
            list.take(30).forEach { usedItems.add("${it.kind.name}:${it.id}") }
            out += Row(cat.title, list)
        }
        return out
    }

    private fun genreLabel(lang: Context, g: String): String = Meta.genreLabel(lang, g)

    /** Clés d'un item : vedette + alternatives (évitements, exclusions). */
    private fun keysOf(item: Item): List<String> =
        (listOf(item) + item.alts).map { "${it.kind.name}:${it.id}" }

    /** Meta du groupe : celle de la vedette, à défaut d'une alternative. */
    private fun meta(item: Item): Meta.M? =
        keysOf(item).firstNotNullOfOrNull { Meta.of(it) }
}
