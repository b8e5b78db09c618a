package fr.alvonor.montv

/**
 * Choisit l'accueil système d'origine à relancer : le premier accueil système
 * qui n'est ni un accueil de secours, ni exclu, ni une activité de proxy d'accueil.
 *
 * Objet pur, sans dépendance Android.
 */
object RegleStock {

    /**
     * The first match in the list wins, so the caller's order picks the launcher; the result is
     * null when none qualifies.
     */
    fun choisir(trouves: List<RegleHome.Trouve>, nous: String): RegleHome.Trouve? =
        trouves.firstOrNull { t ->
            t.systeme &&
                !RegleHome.estAccueilDeSecours(t.classe) &&
                !RegleHome.exclu(t.pkg, nous) &&
                !t.classe.endsWith("HomeProxyActivity")
        }
}
