/*
 * Declares the ordered taste groups, each bundling an emoji, a label, a description, genre names,
 * optional aliases and string resources. GROUP_SETS folds each group's genres and aliases through
 * TvKinds.fold into one set, keeping the same order, so index i of both lists refers to the same
 * group.
 */
package fr.alvonor.montv

/**
 * GROUP_SETS is built by position from this list, so reordering or removing entries shifts the
 * index of every set after it.
 */
val GROUPS = listOf(
    Grp("💥", "Action et aventure", "Courses-poursuites, héros et grands voyages", listOf("Action", "Aventure"), titre = R.string.taste_g_action_titre, ligne = R.string.taste_g_action_ligne),
    Grp("🚀", "Science-fiction et fantastique", "Futur, espace, magie et créatures", listOf("Science-Fiction", "Fantastique"), listOf("Sci-Fi", "Fantasy"), titre = R.string.taste_g_scifi_titre, ligne = R.string.taste_g_scifi_ligne),
    Grp("😂", "Comédie", "Des films pour rire", listOf("Comédie"), titre = R.string.taste_g_comedie_titre, ligne = R.string.taste_g_comedie_ligne),
    Grp("❤️", "Romance", "Les histoires d'amour", listOf("Romance"), titre = R.string.taste_g_romance_titre, ligne = R.string.taste_g_romance_ligne),
    Grp("🎭", "Drame", "Des histoires fortes et touchantes", listOf("Drame"), titre = R.string.taste_g_drame_titre, ligne = R.string.taste_g_drame_ligne),
    Grp("🔪", "Thriller et policier", "Enquêtes, suspense et tension", listOf("Thriller", "Crime", "Mystère"), titre = R.string.taste_g_thriller_titre, ligne = R.string.taste_g_thriller_ligne),
    Grp("👻", "Horreur", "Frissons, peur et épouvante", listOf("Horreur"), titre = R.string.taste_g_horreur_titre, ligne = R.string.taste_g_horreur_ligne),
    Grp("🧸", "Animation et films en famille", "Dessins animés et films pour toute la famille", listOf("Animation", "Familial"), titre = R.string.taste_g_animation_titre, ligne = R.string.taste_g_animation_ligne),
    Grp("🌍", "Documentaires", "Nature, histoire, société, voyages", listOf("Documentaire"), titre = R.string.taste_g_docs_titre, ligne = R.string.taste_g_docs_ligne),
    Grp("⚔️", "Guerre et histoire", "Grandes batailles et récits du passé", listOf("Guerre", "Histoire"), listOf("War"), titre = R.string.taste_g_guerre_titre, ligne = R.string.taste_g_guerre_ligne),
    Grp("🤠", "Western", "Cow-boys, grands espaces et duels", listOf("Western"), titre = R.string.taste_g_western_titre, ligne = R.string.taste_g_western_ligne),
)
/** Folded genres and aliases of each group, in the order of [GROUPS]. */
private val GROUP_SETS: List<Set<String>> = GROUPS.map { g ->
    (g.genres + g.alias).map { TvKinds.fold(it) }.toSet()
}
